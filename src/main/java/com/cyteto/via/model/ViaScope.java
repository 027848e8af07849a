/*
 * Pairs a declarative scope with a read-only list of decision bindings, passing id, description
 * and membership checks straight through to that scope.
 */
package com.cyteto.via.model;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.Resource;
import com.cyteto.argus.base.DeclarativeScope;

import java.util.Collections;
import java.util.List;

public class ViaScope {

  private final DeclarativeScope argusScope;
  private final List<DecisionBinding> bindings;


  public ViaScope( DeclarativeScope argusScope, List<DecisionBinding> bindings ) {
    this.argusScope = argusScope;
    // The wrapper blocks changes through getBindings, but it is a view, so later changes to the
    // caller's list still show.
    this.bindings = Collections.unmodifiableList( bindings );
  }


  public String getId() {
    return argusScope.getId();
  }


  public String getDescription() {
    return argusScope.getDescription();
  }


  public DeclarativeScope getArgusScope() {
    return argusScope;
  }


  public List<DecisionBinding> getBindings() {
    return bindings;
  }


  /**
   * The bindings play no part in membership.
   */
  public boolean isMember( Resource resource, DomainContext context ) {
    return argusScope.isMember( resource, context );
  }

}
