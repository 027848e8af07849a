/*
 * Loads a YAML description of principals and documents into one map keyed by id in insertion
 * order, and serves simulator lookups over it. load parses the tree, reads an optional today
 * value, then builds principals before resources, so ids must be unique across both lists. Dates
 * and lists inside field values are normalized before they are stored. The today string feeds the
 * System context in SimDomainContext.
 */
package com.cyteto.via.sim;

import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.yaml.snakeyaml.Yaml;

public class SimStore {

  /**
   * One map for principals and documents alike; iteration follows file order.
   */
  private final Map<String, SimResource> byId = new LinkedHashMap<>();
  /**
   * Defaults to the current date in yyyy-MM-dd form; load or setToday may replace it.
   */
  private String today = LocalDate.now().toString();


  @SuppressWarnings( "unchecked" )
  public static SimStore load( Reader reader ) {
    // An empty document gives null and an empty store; a top level that is not a mapping fails on
    // this cast.
    Map<String, Object> root = (Map<String, Object>) new Yaml().load( reader );
    SimStore store = new SimStore();
    if ( root == null ) {
      return store;
    }
    Object t = root.get( "today" );
    if ( t != null ) {
      // YAML reads an unquoted date as a Date; normalize turns it back into yyyy-MM-dd text.
      store.today = String.valueOf( normalize( t ) );
    }
    // A principal without a type gets type Principal.
    for ( Map<String, Object> p : list( root, "principals" ) ) {
      SimResource.SimPrincipal pr = new SimResource.SimPrincipal(
          str( p, "id" ),
          str( p, "type" ) != null ? str( p, "type" ) : "Principal",
          str( p, "name" ) );
      copyFields( p, pr );
      store.add( pr );
    }
    for ( Map<String, Object> r : list( root, "resources" ) ) {
      // Plain resources get no default type.
      SimResource res = new SimResource( str( r, "id" ), str( r, "type" ),
          str( r, "name" ) );
      copyFields( r, res );
      store.add( res );
    }
    return store;
  }

  public static SimStore load( File file )
      throws IOException {
    try ( Reader reader = new FileReader( file ) ) {
      // try-with-resources closes the reader, and with it the file, even when parsing throws.
      return load( reader );
    }
  }

  public static SimStore load( InputStream in )
      throws IOException {
    // Closing the reader also closes the given stream; the reader decodes with the platform
    // default charset.
    try ( Reader reader = new InputStreamReader( in ) ) {
      return load( reader );
    }
  }


  /**
   * Rejects a missing id and any id already used by a principal or a resource. Because put runs
   * before the check, the duplicate has already replaced the first entry when load aborts.
   */
  private void add( SimResource resource ) {
    if ( resource.getId() == null ) {
      throw new IllegalArgumentException(
          "Resource without 'id:' in resources file" );
    }
    if ( byId.put( resource.getId(), resource ) != null ) {
      throw new IllegalArgumentException( "Duplicate resource id '"
          + resource.getId() + "'" );
    }
  }


  public String getToday() {
    return today;
  }

  public void setToday( String today ) {
    this.today = today;
  }

  public SimResource get( String id ) {
    return byId.get( id );
  }

  public Principal getPrincipal( String id ) {
    SimResource r = byId.get( id );
    // Returns null both for unknown ids and for ids that belong to documents.
    return r instanceof Principal ? (Principal) r : null;
  }

  public List<Resource> all() {
    return new ArrayList<Resource>( byId.values() );
  }

  /**
   * Documents are all entries that are not Principals, in file order.
   */
  public List<Resource> allDocuments() {
    List<Resource> result = new ArrayList<Resource>();
    for ( SimResource r : byId.values() ) {
      if ( !( r instanceof Principal ) ) {
        result.add( r );
      }
    }
    return result;
  }

  public List<Principal> allPrincipals() {
    List<Principal> result = new ArrayList<Principal>();
    for ( SimResource r : byId.values() ) {
      if ( r instanceof Principal ) {
        result.add( (Principal) r );
      }
    }
    return result;
  }

  public List<Resource> allOfType( String type ) {
    List<Resource> result = new ArrayList<Resource>();
    for ( SimResource r : byId.values() ) {
      if ( type.equals( r.getType() ) ) {
        result.add( r );
      }
    }
    return result;
  }

  /**
   * Returns the first entry in file order whose type matches and whose display name or id equals
   * name; e.g. type Invoice with name 7 finds a nameless Invoice with id 7 through its id.
   */
  public Resource findByTypeAndName( String type, String name ) {
    for ( SimResource r : byId.values() ) {
      if ( type.equals( r.getType() ) && ( name.equals( r.getDisplayName() )
          || name.equals( r.getId() ) ) ) {
        return r;
      }
    }
    return null;
  }


  @SuppressWarnings( "unchecked" )
  private static void copyFields( Map<String, Object> src,
      SimResource dst ) {
    // A missing fields key leaves the map empty; a value that is not a map is rejected.
    Object fields = src.get( "fields" );
    if ( fields == null ) {
      return;
    }
    if ( !( fields instanceof Map ) ) {
      throw new IllegalArgumentException( "Resource '" + dst.getId()
          + "': 'fields' must be a map" );
    }
    for ( Map.Entry<String, Object> e : ( (Map<String, Object>) fields )
        .entrySet() ) {
      dst.getFields().put( e.getKey(), normalize( e.getValue() ) );
    }
  }


  @SuppressWarnings( "unchecked" )
  private static Object normalize( Object value ) {
    // Dates become yyyy-MM-dd text, and lists are rebuilt with each element normalized
    // recursively; maps and all other values pass through unchanged.
    if ( value instanceof Date ) {
      // YAML reads a plain date as midnight UTC, so it is formatted in UTC to keep its day.
      SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );
      format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
      return format.format( (Date) value );
    }
    if ( value instanceof List ) {
      List<Object> result = new ArrayList<>();
      for ( Object o : (List<Object>) value ) {
        result.add( normalize( o ) );
      }
      return result;
    }
    return value;
  }

  @SuppressWarnings( "unchecked" )
  private static List<Map<String, Object>> list( Map<String, Object> root,
      String key ) {
    // A missing key gives an empty list and a value that is not a list is rejected. Elements are
    // not checked here, so one that is not a map fails with a ClassCastException when load
    // iterates.
    Object value = root.get( key );
    if ( value == null ) {
      return Collections.emptyList();
    }
    if ( !( value instanceof List ) ) {
      throw new IllegalArgumentException( "'" + key
          + "' must be a list" );
    }
    return (List<Map<String, Object>>) value;
  }

  private static String str( Map<String, Object> map, String key ) {
    Object value = map.get( key );
    // Scalars that are not strings become text, e.g. id: 42 gives 42.
    return value == null ? null : String.valueOf( value );
  }

}
