/*
 * Checks that ViaDocumentator turns a small model, loaded from inline YAML, into one HTML page.
 * The page needs a heading for each kind of element, a state graph, and links between elements.
 * Every string taken from the model must be HTML-escaped.
 */
package com.cyteto.via.doc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.via.io.ViaIO;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ViaDocumentatorTest {

    @Test
    void writesEverySectionWithIdsEscaped() {
        final StringWriter html = new StringWriter();
        // The ids carry '<' and '&' on purpose, so any id printed without escaping shows up in the
        // checks below. The same ids are reused across elements to produce cross-references.
        ViaDocumentator.generate( new PrintWriter( html ), ViaIO.load( new StringReader( String.join( "\n",
            "- circle: 'a<b'",
            "  description: Writers & readers",
            "  type: T",
            "- state: 's&1'",
            "  description: First",
            "  query: type=T",
            "  decisions: [ { caption: Go, circle: 'a<b', pipeline: 'p<1' } ]",
            "- pipeline: 'p<1'",
            "  resource: { type: T, name: x }",
            "  operations:",
            "    - operation: call",
            "      class: X",
            "      continue-on-error: true",
            "      on-error: { operation: notify, type: mail, to: 'x@y', subject: 'a \"b\"' }",
            "- trigger: 't<1'",
            "  on-field-change: { type: T, field: f, to: 'x>y' }",
            "  pipeline: 'p<1'" ) ) ), "m.via" );
        final String out = html.toString();
        // Each of the five section headings must carry its anchor id, so a table of contents can
        // link to it.
        for ( final String id : new String[] { "stategraph", "circles", "states", "pipelines", "triggers" } ) {
            assertTrue( out.contains( "<h2 id='" + id + "'>" ), id );
        }
        // In the state graph, the state's description is the label, and its id becomes an alias in
        // which '&' is replaced by '_'.
        assertTrue( out.contains( "state \"First\" as s_1" ), out );
        // The circle row escapes '<' in the id and '&' in the description within the same table
        // row.
        assertTrue( out.contains( "<td><code>a&lt;b</code></td>\n  <td>Writers &amp; readers</td>" ), out );
        // The link from the decision and the pipeline card's anchor (next check) use the same
        // escaped id, so the link resolves inside the page.
        assertTrue( out.contains( "<a href='#pipeline-p&lt;1'>p&lt;1</a>" ), out );
        assertTrue( out.contains( "<div class='action-card' id='pipeline-p&lt;1'>" ), out );
        assertTrue( out.contains( "Fixed resource: <code>T / x</code>" ), out );
        // The continue-on-error flag of the call operation is shown as a badge after the class
        // name.
        assertTrue( out.contains( "<li><strong>call</strong> <code>X</code> <span class='badge badge-orange'>continue-on-error</span>" ), out );
        assertTrue( out.contains( "<li class='on-error'>on error:" ), out );
        // Double quotes in the on-error mail subject are escaped as well, not just angle brackets
        // and ampersands.
        assertTrue( out.contains( ", subject: <em>a &quot;b&quot;</em>" ), out );
        assertTrue( out.contains( "<code>T.f</code> changes to <code>x&gt;y</code>" ), out );
        // The on-field-change trigger declares no run-as, so its principal column shows this muted
        // text instead.
        assertTrue( out.contains( "<span class='muted'>user who caused change</span>" ), out );
        // A final sweep over the whole page: none of the three ids may appear anywhere in raw
        // form.
        assertFalse( out.contains( "a<b" ) || out.contains( "p<1" ) || out.contains( "t<1" ), out );
    }

}
