/*
 * Checks ViaIO loading. The shipped example loads with its expected circles, states, pipelines and
 * triggers, and loads alongside the example store. Malformed models are rejected with an
 * IllegalArgumentException whose message names the element and the problem.
 */
package com.cyteto.via.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.via.model.ViaModel;
import com.cyteto.via.model.ViaTrigger;
import com.cyteto.via.sim.SimStore;

import java.io.File;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class ViaIOTest {

    @Test
    void loadsTheExample() throws Exception {
        // The path is relative, so the test expects to run from the project root, where examples/
        // lives.
        final ViaModel model = ViaIO.load( new File( "examples/orders.via" ) );
        assertEquals( 4, model.getCircles().size() );
        assertEquals( "type=Order, Status=new", model.getState( "new-orders" ).getQuery() );
        // The first state bound to the pipeline ship has, as its first decision, a binding to that
        // same pipeline.
        assertEquals( "ship", model.getStatesBoundTo( "ship" ).get( 0 ).getBindings().get( 0 ).pipelineId );
        assertEquals( "Daily report", model.getPipeline( "daily-report" ).getFixedResource().name );
        // The import trigger is read as a file-change trigger, and nightly-report keeps its
        // five-field cron text unchanged.
        assertEquals( ViaTrigger.Kind.ON_FILE_CHANGE, model.getTrigger( "import" ).kind );
        assertEquals( "0 6 * * *", model.getTrigger( "nightly-report" ).cron );

        // The example store loads from a YAML file next to the model, and its today value comes
        // back as a plain day string.
        final SimStore store = SimStore.load( new File( "examples/orders.yaml" ) );
        assertEquals( "2026-12-18", store.getToday() );
        assertEquals( 4, store.allPrincipals().size() );
        assertEquals( 4, store.allDocuments().size() );
        // A link field holds the plain id of the resource it points to.
        assertEquals( "acme", store.get( "o1" ).getFields().get( "customer" ) );
    }

    /**
     * The lines are joined into one YAML document, and loading it must fail with a message that
     * contains the given fragment.
     */
    private static void assertRejected( final String message, final String... lines ) {
        final IllegalArgumentException e = assertThrows( IllegalArgumentException.class,
            () -> ViaIO.load( new StringReader( String.join( "\n", lines ) ) ) );
        assertTrue( e.getMessage().contains( message ), e.getMessage() );
    }

    /**
     * A minimal valid operations list, reused wherever a pipeline is needed only as a reference
     * target.
     */
    private static final String CALL = "  operations: [ { operation: call, class: X } ]";

    @Test
    void rejectsWhatItDoesNotKnow() {
        // Keys are checked against those known for each element, and an unknown key is reported
        // together with the element's id.
        assertRejected( "Unknown key 'querry' in state 's'", "- state: s", "  querry: x" );
        assertRejected( "Unknown via element", "- step: s" );
        // Only known operation names are accepted in a pipeline.
        assertRejected( "unknown operation 'wait'", "- pipeline: p", "  operations: [ { operation: wait } ]" );
        assertRejected( "decision 'Go' references unknown pipeline 'q'",
            "- circle: c", "- state: s", "  decisions: [ { caption: Go, circle: c, pipeline: q } ]" );
        assertRejected( "decision 'Go' references unknown circle 'd'",
            "- pipeline: p", CALL, "- state: s", "  decisions: [ { caption: Go, circle: d, pipeline: p } ]" );
        // Circles named by a notify operation inside on-error are checked as well.
        assertRejected( "notify references unknown circle 'd'", "- pipeline: p",
            "  operations: [ { operation: call, class: X, on-error: { operation: notify, type: message, circle: d } } ]" );
        // A trigger must name a pipeline that exists in the model.
        assertRejected( "Trigger 't' references unknown pipeline 'q'",
            "- trigger: t", "  on-api-call: { name: n }", "  run-as: r", "  pipeline: q" );
    }

    @Test
    void checksTriggersAndOperations() {
        // With no kind declared, the message lists what was found as an empty list.
        assertRejected( "must declare exactly one of timed, on-field-change, on-file-change, on-api-call — found []",
            "- pipeline: p", CALL, "- trigger: t", "  run-as: r", "  pipeline: p" );
        // With two kinds, both are listed in the order they were written.
        assertRejected( "found [timed, on-api-call]", "- pipeline: p", CALL,
            "- trigger: t", "  timed: { cron: 0 6 * * * }", "  on-api-call: { name: n }", "  run-as: r", "  pipeline: p" );
        // A timed trigger must name the principal it runs as, while a field-change trigger must
        // not, as the next case shows.
        assertRejected( "Trigger 't' (timed) requires 'run-as:'",
            "- pipeline: p", CALL, "- trigger: t", "  timed: { cron: 0 6 * * * }", "  pipeline: p" );
        assertRejected( "'run-as' is not allowed", "- pipeline: p", CALL,
            "- trigger: t", "  on-field-change: { type: T, field: f }", "  run-as: r", "  pipeline: p" );
        // File-change events must come from a known set.
        assertRejected( "unknown event 'moved'", "- pipeline: p", CALL,
            "- trigger: t", "  on-file-change: { path: /x, events: [moved] }", "  run-as: r", "  pipeline: p" );
        assertRejected( "notify type message requires 'circle:'", "- pipeline: p",
            "  operations: [ { operation: notify, type: message } ]" );
        assertRejected( "notify type mail requires 'to:'", "- pipeline: p",
            "  operations: [ { operation: notify, type: mail } ]" );
        // A set-values operation with an empty map is rejected, the same as one with no values at
        // all.
        assertRejected( "set-values requires a non-empty 'values:' map", "- pipeline: p",
            "  operations: [ { operation: set-values, values: {} } ]" );
        // A pipeline with an empty operations list is rejected as a whole.
        assertRejected( "Pipeline 'p' has no operations", "- pipeline: p", "  operations: []" );
    }

}
