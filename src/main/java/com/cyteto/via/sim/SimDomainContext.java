/*
 * Answers the argus DomainContext's questions from an in-memory SimStore: field reads, links
 * resolved by id, and a synthetic System context. Only SimResource instances are understood; any
 * other resource gets an empty list or null.
 */
package com.cyteto.via.sim;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SimDomainContext implements DomainContext {

  private final SimStore store;


  public SimDomainContext( SimStore store ) {
    this.store = store;
  }


  /**
   * There is no scope hierarchy here, so every parent is null.
   */
  public Resource getScopeParent( Resource resource ) {
    return null;
  }


  @Override
  public List<Resource> resolveLinks( Resource resource, String fieldName ) {
    if ( !( resource instanceof SimResource ) ) {
      return Collections.emptyList();
    }
    Object value = ( (SimResource) resource ).getFields().get( fieldName );
    if ( value == null ) {
      return Collections.emptyList();
    }
    List<Resource> result = new ArrayList<>();
    // A collection field is read as a list of ids and each entry is resolved; any other value is a
    // single id. Ids missing from the store are dropped, e.g. [a, missing] yields only resource a.
    if ( value instanceof Collection ) {
      for ( Object o : (Collection<?>) value ) {
        SimResource r = store.get( String.valueOf( o ) );
        if ( r != null ) {
          result.add( r );
        }
      }
    } else {
      SimResource r = store.get( String.valueOf( value ) );
      if ( r != null ) {
        result.add( r );
      }
    }
    return result;
  }


  @Override
  public Object getField( Resource resource, String fieldName ) {
    if ( !( resource instanceof SimResource ) ) {
      return null;
    }
    return ( (SimResource) resource ).getFields().get( fieldName );
  }


  @Override
  public Resource getNamedContext( String name ) {
    // Builds a new System resource on every call, so Today always shows the store's current value,
    // including after setToday. Any other name gives null.
    if ( name.equals( "System" ) ) {
      SimResource system = new SimResource( "System", "System",
          "System" );
      system.getFields().put( "Today", store.getToday() );
      return system;
    }
    return null;
  }


  public List<Resource> getAllOfType( String type ) {
    return store.allOfType( type );
  }

}
