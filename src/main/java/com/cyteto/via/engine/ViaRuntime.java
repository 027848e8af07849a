package com.cyteto.via.engine;

import com.cyteto.argus.Resource;
import com.cyteto.via.model.Operation;

import java.util.Map;

/**
 * The side effects via performs while executing a pipeline. All three operations
 * receive the current session (real user or run-as principal).
 * <p>
 * Every method may throw {@link OperationFailedException}; pipelines decide
 * based on continue-on-error / on-error handling how to continue.
 */
public interface ViaRuntime {

	/** Sets the given field values on the resource. */
	void setValues( ViaSession session, Resource resource, Map<String, Object> values )
			throws OperationFailedException;

	/**
	 * Sends a notification. The engine resolves all placeholders; the fields
	 * map holds resolved values keyed "to", "subject", "message" (absent keys
	 * mean null).
	 */
	void notify( ViaSession session, Operation.Notify notify,
				Map<String, String> fields, Resource resource ) throws OperationFailedException;

	/** Calls an application-registered action. */
	void call( ViaSession session, String className, Resource resource )
			throws OperationFailedException;

}
