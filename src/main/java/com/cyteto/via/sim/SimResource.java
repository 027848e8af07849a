/*
 * In-memory argus Resource for the simulator: a fixed id, type and name plus a mutable field map
 * that SimStore fills on load and StubRuntime.setValues updates. Its address is type/id, which is
 * also its toString and its display-name fallback.
 */
package com.cyteto.via.sim;

import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimResource implements Resource {

  private final String id;
  private final String type;
  private final String name;
  private final Map<String, Object> fields = new LinkedHashMap<>();


  public SimResource( String id, String type, String name ) {
    this.id = id;
    this.type = type;
    this.name = name;
  }


  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  /**
   * Returns the live map, not a copy; setValues and getNamedContext write through it directly.
   */
  public Map<String, Object> getFields() {
    return fields;
  }


  @Override
  public String getAddress() {
    return type + "/" + id;
  }


  @Override
  public String getDisplayName() {
    // e.g. a nameless Invoice with id 7 displays as Invoice/7.
    return name != null ? name : getAddress();
  }


  @Override
  public String toString() {
    return getAddress();
  }


  /**
   * Marker subclass; SimStore tells principals apart from documents by this Principal type.
   */
  public static class SimPrincipal extends SimResource implements Principal {

    public SimPrincipal( String id, String type, String name ) {
      super( id, type, name );
    }

  }

}
