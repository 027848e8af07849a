/*
 * Tests a resource against a comma-separated list of key=value conditions that must all hold.
 */
package com.cyteto.via.sim;

public class SimQueryEvaluator {

  public static boolean matches( SimResource res, String query ) {
    // A null or empty query matches nothing.
    if ( query == null || query.isEmpty() ) {
      return false;
    }
    for ( String part : query.split( "," ) ) {
      // Parts without '=' are skipped, so a query made only of such parts matches everything.
      String[] kv = part.trim().split( "=", 2 );
      if ( kv.length != 2 ) {
        continue;
      }
      String key = kv[0].trim();
      String expected = kv[1].trim();
      // The key type compares the resource type; other keys compare the field's String.valueOf
      // form, e.g. priority=2 matches an Integer field 2.
      String actual = key.equals( "type" ) ? res.getType()
          : String.valueOf(
              res.getFields().getOrDefault( key, "" ) );
      if ( !expected.equals( actual ) ) {
        return false;
      }
    }
    return true;
  }

}
