/*
 * Drives ViaEngine over a small model and a simulated store. It checks that manual runs are gated
 * by state and circle, how continue-on-error and on-error handle failed operations, how
 * field-change triggers cascade up to a depth limit, and which triggers refuse to be fired
 * directly. wire() builds a fresh store and engine before each test, so changes made by one test
 * never reach another.
 */
package com.cyteto.via.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.via.io.ViaIO;
import com.cyteto.via.model.ViaModel;
import com.cyteto.via.sim.SimDomainContext;
import com.cyteto.via.sim.SimMessageStore;
import com.cyteto.via.sim.SimQueryEvaluator;
import com.cyteto.via.sim.SimResource;
import com.cyteto.via.sim.SimStore;
import com.cyteto.via.sim.SimTypeMatcher;
import com.cyteto.via.sim.SimViaSession;
import com.cyteto.via.sim.StubRuntime;

import java.io.StringReader;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ViaEngineTest {

	/**
	 * StepFailer and LastFailer are classes that StubRuntime fails on purpose. The pipeline count
	 * appends '1' to the field n, which re-fires the bump trigger on every change. The triggers
	 * ghostly and lost each name a fixed resource that does not exist, and ghostly also names an
	 * unknown principal.
	 */
	private static final String MODEL = String.join( "\n",
		"- circle: clerks",
		"  type: Clerk",
		"- state: open",
		"  query: type=Doc, Status=open",
		"  decisions: [ { caption: Close, circle: clerks, pipeline: close } ]",
		"- pipeline: close",
		"  operations:",
		"    - operation: call",
		"      class: StepFailer",
		"      continue-on-error: true",
		"      on-error: { operation: set-values, values: { Error: '${error.message}' } }",
		"    - { operation: set-values, values: { Status: closed } }",
		"    - { operation: call, class: LastFailer }",
		"    - { operation: set-values, values: { After: done } }",
		"- pipeline: count",
		"  operations: [ { operation: set-values, values: { n: '${resource.n}1' } } ]",
		"- pipeline: mark",
		"  operations: [ { operation: set-values, values: { Marked: done } } ]",
		"- pipeline: fixed",
		"  resource: { type: Doc, name: missing }",
		"  operations: [ { operation: call, class: X } ]",
		"- trigger: bump",
		"  on-field-change: { type: Doc, field: n }",
		"  pipeline: count",
		"- trigger: closed",
		"  on-field-change: { type: Doc, field: Status, from: open, to: closed }",
		"  pipeline: mark",
		"- trigger: ghostly",
		"  on-api-call: { name: g }",
		"  run-as: ghost",
		"  pipeline: fixed",
		"- trigger: lost",
		"  on-api-call: { name: l }",
		"  run-as: ann",
		"  pipeline: fixed" );

	/**
	 * Ann is a Clerk and so belongs to the circle clerks, while Max is a Boss and does not. D1
	 * matches the state open, and D2, whose status is draft, does not.
	 */
	private static final String RESOURCES = String.join( "\n",
		"principals:",
		"  - { id: ann, type: Clerk, name: Ann }",
		"  - { id: max, type: Boss, name: Max }",
		"resources:",
		"  - { id: d1, type: Doc, name: D1, fields: { Status: open } }",
		"  - { id: d2, type: Doc, name: D2, fields: { Status: draft } }" );

	private final ExecutionLog log = new ExecutionLog();
	private SimStore store;
	private ViaEngine engine;


	/** Wires the engine to the simulated store as the web UI does. */
	@BeforeEach
	void wire() {
		ViaModel model = ViaIO.load( new StringReader( MODEL ) );
		store = SimStore.load( new StringReader( RESOURCES ) );
		SimDomainContext domain = new SimDomainContext( store );
		// The state lambda finds a state's resources by filtering every document against the
		// state's query. The runtime writes to the same log as the engine, so both kinds of
		// entries appear in one ordered list.
		engine = new ViaEngine( model, domain, new SimTypeMatcher(), store::getPrincipal, SimViaSession::new,
				state -> store.allDocuments().stream()
						.filter( r -> SimQueryEvaluator.matches( (SimResource)r, state.getQuery() ) )
						.collect( Collectors.toList() ),
				store::findByTypeAndName, new StubRuntime( log, store, model, domain, new SimMessageStore() ), log );
	}


	private ViaSession as( String principalId ) {
		return new SimViaSession( store.getPrincipal( principalId ) );
	}


	/**
	 * The call must throw IllegalArgumentException, and its message must contain the given
	 * fragment.
	 */
	private static void assertRefused( String message, Executable call ) {
		IllegalArgumentException e = assertThrows( IllegalArgumentException.class, call );
		assertTrue( e.getMessage().contains( message ), e.getMessage() );
	}


	@Test
	void refusesManualRunsOutsideStateOrCircle() {
		// The pipeline count is not a decision of any state, so it cannot be run by hand at all.
		assertRefused( "Pipeline 'count' is not bound to any state", () -> engine.runManual( as( "ann" ), "count", store.get( "d1" ) ) );
		// Max is not in the circle clerks, so the decision is hidden from him.
		assertRefused( "not available for Max on D1", () -> engine.runManual( as( "max" ), "close", store.get( "d1" ) ) );
		// D2 does not match the query of the state open, so Ann sees no decision on it.
		assertRefused( "not available for Ann on D2", () -> engine.runManual( as( "ann" ), "close", store.get( "d2" ) ) );
		// Each refusal happens before anything is logged.
		assertTrue( log.getEntries().isEmpty() );
	}


	@Test
	void handlesFailuresByContinueOnErrorAndOnError() {
		// Trace: StepFailer fails, on-error stores its message in Error, and continue-on-error
		// moves on. Setting Status to closed fires the trigger closed, which sets Marked.
		// LastFailer then fails with no continue-on-error.
		engine.runManual( as( "ann" ), "close", store.get( "d1" ) );
		Map<String, Object> fields = store.get( "d1" ).getFields();
		assertEquals( "simulated failure of StepFailer", fields.get( "Error" ) );
		assertEquals( "closed", fields.get( "Status" ) );
		assertEquals( "done", fields.get( "Marked" ) );
		// LastFailer has no continue-on-error: the rest of the pipeline is skipped
		assertNull( fields.get( "After" ) );
		// The last log line is the indented abort notice, which follows LastFailer's failure.
		assertEquals( "    action aborted", log.getEntries().get( log.getEntries().size() - 1 ) );
	}


	@Test
	void cascadesFieldChangesWithinFiltersAndDepth() throws Exception {
		// The trigger closed requires from: open, so changing D2 from draft to closed fires
		// nothing.
		engine.changeField( as( "ann" ), store.get( "d2" ), "Status", "closed" );
		assertNull( store.get( "d2" ).getFields().get( "Marked" ), "from: open does not match draft" );
		engine.changeField( as( "ann" ), store.get( "d1" ), "Status", "closed" );
		assertEquals( "done", store.get( "d1" ).getFields().get( "Marked" ) );

		// every bump of n fires bump again: nine runs, then the depth limit stops it
		engine.changeField( as( "ann" ), store.get( "d1" ), "n", "x" );
		// The value is x followed by nine '1's, one per run of count. The next firing is stopped
		// by the depth limit.
		assertEquals( "x111111111", store.get( "d1" ).getFields().get( "n" ) );
		assertTrue( log.getEntries().stream().anyMatch( e -> e.startsWith( "[warn] trigger recursion limit reached on D1.n" ) ) );
		// Reaching the depth limit is logged as a warning only and does not mark any step as
		// failed.
		assertFalse( log.getEntries().stream().anyMatch( e -> e.contains( "FAILED" ) ) );
	}


	@Test
	void refusesTriggersItCannotFire() {
		// A field-change trigger can only fire from a change to a field, not by name.
		assertRefused( "fires on field changes", () -> engine.fireTrigger( "bump", null ) );
		// ghostly's run-as principal is not in the store.
		assertRefused( "run-as principal 'ghost' not found", () -> engine.fireTrigger( "ghostly", null ) );
		// Ann exists, so lost gets past its run-as principal and is refused because the fixed
		// resource Doc/missing is not found.
		assertRefused( "Pipeline 'fixed': fixed resource Doc/missing not found", () -> engine.fireTrigger( "lost", null ) );
		assertRefused( "Unknown trigger 'none'", () -> engine.fireTrigger( "none", null ) );
	}

}
