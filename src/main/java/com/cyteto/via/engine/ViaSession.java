/*
 * Exposes the acting principal, which the engine reads for $principal and for log text.
 */
package com.cyteto.via.engine;

import com.cyteto.argus.Principal;

/**
 * The session a via action runs in: the acting user, or a trigger's run-as
 * principal.
 */
public interface ViaSession {

	Principal getPrincipal();

}
