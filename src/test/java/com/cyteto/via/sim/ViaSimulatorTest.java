/*
 * Runs ViaSimulator's read-eval-print loop on the shipped example, feeding it a script of commands
 * on standard input and checking what it prints. The tests cover listings, dashboards per
 * logged-in principal, pipeline runs with their triggers and failures, and errors that are
 * reported while the session carries on.
 */
package com.cyteto.via.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.via.io.ViaIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ViaSimulatorTest {

	/** Runs the simulator on the example with these command lines as its input; returns what it printed. */
	private static String session( String... commands ) throws IOException {
		// System.in and System.out are global, so they are saved and put back in the finally block
		// even if the loop throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// The commands are sent one per line, and the input ends after the last one.
			System.setIn( new ByteArrayInputStream( String.join( "\n", commands ).getBytes( StandardCharsets.UTF_8 ) ) );
			// Autoflush is on and the encoding is UTF-8, which matches the decoding on return, so
			// the dashes and arrows in the output survive.
			System.setOut( new PrintStream( printed, true, StandardCharsets.UTF_8 ) );
			new ViaSimulator( ViaIO.load( new File( "examples/orders.via" ) ),
				SimStore.load( new File( "examples/orders.yaml" ) ) ).repl();
		}
		finally {
			System.setIn( in );
			System.setOut( out );
		}
		return printed.toString( StandardCharsets.UTF_8 );
	}


	@Test
	void listsHelpResourcesPrincipalsAndLog() throws IOException {
		// The trigger command runs nightly-report immediately, and log then prints the whole
		// execution log.
		String out = session( "help", "resources", "principals", "show o1", "trigger nightly-report", "log" );
		assertTrue( out.contains( "set <resource> <field> <value>  change a field" ), out );
		// A resource listing shows the id, type and name, followed by its fields indented below.
		assertTrue( out.contains( "  report (Report) — Daily report\n      LastRun: never" ), out );
		assertTrue( out.contains( "  robot — Order robot {}" ), out );
		assertTrue( out.contains( "  o1 (Order) — Order 1001\n      Status: new\n      owner: alice" ), out );
		// printed once after the command, and once more by log
		assertEquals( 2, out.split( "\\[trigger nightly-report\\] fires daily-report", -1 ).length - 1, out );
	}


	@Test
	void showsDashboardsForWhoeverIsLoggedIn() throws IOException {
		String out = session( "system", "login alice", "todo", "login carol", "decisions o1", "decisions o2" );
		assertTrue( out.contains( "  new-orders — Orders waiting for approval\n      Order 1001\n" ), out );
		assertTrue( out.contains( "  shipped-orders — Orders on their way\n      (no resources)" ), out );
		// After a login, the prompt shows the principal's name.
		assertTrue( out.contains( "  logged in as Alice\nAlice> " ), out );
		// Alice owns Order 1001 (a circle by link) and is staff through clerks (a circle of circles)
		assertTrue( out.contains( "  Order 1001\n      [Withdraw] → withdraw — Withdraw the order  (state new-orders)\n"
			+ "  Order 1002\n      [Ship] → ship" ), out );
		// Carol has no decision on o1, but has the Ship decision on o2, as the next check shows.
		assertTrue( out.contains( "  no decisions available for Carol on Order 1001" ), out );
		assertTrue( out.contains( "Carol>   [Ship] → ship — Ship the order and invoice the customer" ), out );
	}


	@Test
	void runsPipelinesFieldChangesAndTriggers() throws IOException {
		// Bob approves o1, and Alice ships o2, where InvoiceFailer fails. Alice then sets o2's
		// status back to approved, and two triggers are fired by name.
		String out = session( "login bob", "run approve o1", "show o1", "login alice", "run ship o2",
			"set o2 Status approved", "trigger ship-all", "trigger nightly-report", "show report" );
		assertTrue( out.contains( "      ApprovedBy: Bob\n      ApprovedOn: 2026-12-18" ), out );
		// The field change made by the pipeline fires on-approved as the principal who ran that
		// pipeline.
		assertTrue( out.contains( "[trigger on-approved] Order 1001.Status: new -> approved fires announce as Bob" ), out );
		assertTrue( out.contains( "      call — FAILED: simulated failure of InvoiceFailer\n" ), out );
		// The failed call's on-error sends a message to the managers circle, with the resource
		// name and the failure text filled in.
		assertTrue( out.contains( "on-error: notify message to circle 'managers': \"Invoice failed\": "
			+ "\"Order 1002: simulated failure of InvoiceFailer\" — ok" ), out );
		// continue-on-error lets the mail after the failed call go out
		assertTrue( out.contains( "      notify mail to orders@acme.example: \"Your order Order 1002 has shipped\" — ok" ), out );
		// Changing a field by hand fires the same trigger, this time as the principal who typed
		// the command.
		assertTrue( out.contains( "[trigger on-approved] Order 1002.Status: shipped -> approved fires announce as Alice" ), out );
		// ship-all runs as its run-as principal over every resource it selects, here two of them.
		assertTrue( out.contains( "[trigger ship-all] fires ship as Order robot for 2 resource(s)" ), out );
		assertTrue( out.contains( "[trigger nightly-report] daily-report on Daily report" ), out );
		// The daily report stamps LastRun with the store's today value.
		assertTrue( out.contains( "      LastRun: 2026-12-18" ), out );
	}


	@Test
	void printsErrorsAndGoesOn() throws IOException {
		String out = session( "login", "frobnicate", "todo", "set o1 Status", "login nobody", "show o9" );
		assertTrue( out.contains( "Error: Missing argument: principal id" ), out );
		assertTrue( out.contains( "Unknown command 'frobnicate' — type 'help'" ), out );
		assertTrue( out.contains( "Error: Nobody is logged in — use: login <principal>" ), out );
		assertTrue( out.contains( "Error: Missing value" ), out );
		assertTrue( out.contains( "Error: Unknown principal 'nobody'" ), out );
		assertTrue( out.contains( "Error: Unknown resource 'o9'" ), out );
	}

}
