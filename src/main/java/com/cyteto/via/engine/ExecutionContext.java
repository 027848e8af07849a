/*
 * Carries one pipeline run's session, target resource and domain to placeholder resolution. The
 * engine sets errorMessage only around an on-error operation and clears it afterwards.
 */
package com.cyteto.via.engine;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;

/**
 * The environment a pipeline runs in: the triggering session (real user or
 * run-as principal), the target resource (or none), and the domain context
 * to resolve placeholders against.
 */
public class ExecutionContext {

	public final ViaSession session;
	public final Resource resource;
	public final DomainContext domain;

	/** Set while running on-error operations; the failure message. */
	public String errorMessage;


	public ExecutionContext( ViaSession session, Resource resource, DomainContext domain ) {
		this.session = session;
		this.resource = resource;
		this.domain = domain;
	}


	/**
	 * Delegates to the session, so a run-as session yields the run-as principal.
	 */
	public Principal getPrincipal() {
		return session.getPrincipal();
	}

}
