/*
 * Minimal ViaSession that only carries the principal given at construction.
 */
package com.cyteto.via.sim;

import com.cyteto.argus.Principal;
import com.cyteto.via.engine.ViaSession;

public class SimViaSession implements ViaSession {

  private final Principal principal;


  public SimViaSession( Principal principal ) {
    this.principal = principal;
  }


  @Override
  public Principal getPrincipal() {
    return principal;
  }

}
