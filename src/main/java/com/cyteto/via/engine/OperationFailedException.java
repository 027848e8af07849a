/*
 * Checked failure raised by runtime side effects. The engine catches it per operation, logs its
 * message and exposes that message to on-error operations as $error.message.
 */
package com.cyteto.via.engine;

/**
 * Thrown by effectful operations (set-values, notify, call). Pipelines catch
 * it and either continue with continueOnError operations or invoke the
 * on-error fallback.
 */
public class OperationFailedException extends Exception {

	public OperationFailedException( String message ) {
		super( message );
	}


	public OperationFailedException( String message, Throwable cause ) {
		super( message, cause );
	}

}
