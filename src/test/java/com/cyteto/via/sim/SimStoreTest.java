/*
 * Tests SimStore loading and SimQueryEvaluator. YAML dates must come back as day strings whatever
 * the default time zone is. Ids must be present and unique across principals and resources.
 * Queries must match only when the type and every named field agree.
 */
package com.cyteto.via.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class SimStoreTest {

  private static SimStore load( String... lines ) {
    return SimStore.load( new StringReader( String.join( "\n", lines ) ) );
  }


  @Test
  void readsDatesBackAsTheirDay() {
    // The default zone is global to the JVM, so it is saved here and restored in the finally
    // block.
    TimeZone zone = TimeZone.getDefault();
    try {
      // In a zone behind UTC, a date taken as midnight UTC would print as the previous day if
      // formatted in local time.
      TimeZone.setDefault( TimeZone.getTimeZone( "America/New_York" ) );
      SimStore store = load( "today: 2026-12-18",
          "resources: [ { id: a, type: T, fields: { due: 2027-01-31, days: [ 2027-02-01 ] } } ]" );
      assertEquals( "2026-12-18", store.getToday() );
      assertEquals( "2027-01-31", store.get( "a" ).getFields().get( "due" ) );
      // Dates nested inside lists are converted to day strings too.
      assertEquals( Arrays.asList( "2027-02-01" ), store.get( "a" ).getFields().get( "days" ) );
    }
    finally {
      TimeZone.setDefault( zone );
    }
  }


  @Test
  void refusesMissingAndDuplicateIds() {
    // Principals and resources share one id space, so a principal and a resource that both use x
    // clash.
    IllegalArgumentException e = assertThrows( IllegalArgumentException.class,
        () -> load( "principals: [ { id: x } ]", "resources: [ { id: x, type: T } ]" ) );
    assertEquals( "Duplicate resource id 'x'", e.getMessage() );
    e = assertThrows( IllegalArgumentException.class, () -> load( "resources: [ { type: T } ]" ) );
    assertEquals( "Resource without 'id:' in resources file", e.getMessage() );
  }


  @Test
  void matchesQueriesOnTypeAndFields() {
    SimResource order = load( "resources: [ { id: o, type: Order, fields: { Status: new, amount: 250 } } ]" ).get( "o" );
    // Spaces around '=' are ignored, and every clause must hold. The numeric field 250 matches the
    // text 250.
    assertTrue( SimQueryEvaluator.matches( order, "type=Order, Status = new, amount=250" ) );
    assertFalse( SimQueryEvaluator.matches( order, "type=Order, Status=approved" ) );
    assertFalse( SimQueryEvaluator.matches( order, "type=Invoice" ) );
    // Both an empty query and a null query match nothing.
    assertFalse( SimQueryEvaluator.matches( order, "" ) );
    assertFalse( SimQueryEvaluator.matches( order, null ) );
  }

}
