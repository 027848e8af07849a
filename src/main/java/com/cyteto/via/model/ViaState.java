/*
 * Immutable state definition: a query string plus the decision bindings that connect the state to
 * pipelines; ViaModel.getStatesBoundTo walks these bindings.
 */
package com.cyteto.via.model;

import java.util.Collections;
import java.util.List;

public class ViaState {

  private final String id;
  private final String description;
  private final String query;
  private final List<DecisionBinding> bindings;


  public ViaState( String id, String description, String query,
      List<DecisionBinding> bindings ) {
    this.id = id;
    this.description = description;
    this.query = query;
    // A null list throws here, and the view reflects later changes to the caller's list.
    this.bindings = Collections.unmodifiableList( bindings );
  }


  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public String getQuery() {
    return query;
  }

  public List<DecisionBinding> getBindings() {
    return bindings;
  }

}
