/*
 * Turns a loaded .via model into one HTML page of process documentation. main loads the model
 * through ViaIO and opens the output file, then generate writes the page. The page holds a head
 * with the embedded CSS, a summary count table and a table of contents, then five sections in a
 * fixed order: state graph, circles, states, pipelines, triggers. Sections link to each other
 * through "pipeline-<id>" anchors, which renderActions creates and the circle, state and trigger
 * tables point at. Model text passes through h for HTML escaping.
 */
package com.cyteto.via.doc;

import com.cyteto.argus.base.DeclarativeCircle;
import com.cyteto.via.io.ViaIO;
import com.cyteto.via.model.DecisionBinding;
import com.cyteto.via.model.Operation;
import com.cyteto.via.model.ViaModel;
import com.cyteto.via.model.ViaPipeline;
import com.cyteto.via.model.ViaState;
import com.cyteto.via.model.ViaTrigger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates a browsable HTML documentation from a {@code .via} file.
 *
 * <pre>
 *  ViaDocumentator &lt;file.via&gt; [output.html]
 * </pre>
 */
public class ViaDocumentator {

    // -------------------------------------------------------------------------
    // CSS
    // -------------------------------------------------------------------------

    private static final String CSS =

        "    * { box-sizing: border-box; }\n"
      + "    body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;\n"
      + "           max-width: 960px; margin: 0 auto; padding: 2em; color: #222; line-height: 1.5; }\n"
      + "    h1 { border-bottom: 3px solid #333; padding-bottom: 0.3em; margin-bottom: 0.2em; }\n"
      + "    h2 { border-bottom: 1px solid #ccc; padding-bottom: 0.2em; margin-top: 2.5em;\n"
      + "         color: #444; font-size: 1.4em; }\n"
      + "    h3 { color: #555; margin: 0 0 0.4em 0; }\n"
      + "    p.meta { color: #777; font-size: 0.85em; margin: 0.2em 0 0.8em 0; }\n"
      + "    p.intro { color: #555; margin-top: 0.3em; }\n"
      + "    nav.toc { background: #f5f5f5; border: 1px solid #ddd; border-radius: 4px;\n"
      + "              padding: 0.6em 1em; margin: 1.5em 0; display: inline-block; }\n"
      + "    nav.toc a { display: inline-block; margin-right: 1.2em;\n"
      + "                color: #1a56db; text-decoration: none; }\n"
      + "    nav.toc a:hover { text-decoration: underline; }\n"
      + "    table { border-collapse: collapse; width: 100%; margin-bottom: 1.5em; font-size: 0.9em; }\n"
      + "    table.summary { width: auto; margin-bottom: 1em; }\n"
      + "    table.summary td { text-align: center; font-size: 1.4em; font-weight: bold;\n"
      + "                       padding: 0.4em 1.2em; color: #1a56db; }\n"
      + "    thead tr { background: #333; color: #fff; }\n"
      + "    th { padding: 0.5em 0.8em; text-align: left; font-weight: 600; }\n"
      + "    td { padding: 0.5em 0.8em; border-bottom: 1px solid #eee; vertical-align: top; }\n"
      + "    tr:last-child td { border-bottom: none; }\n"
      + "    tbody tr:hover td { background: #fafafa; }\n"
      + "    code { background: #f0f0f0; padding: 1px 5px; border-radius: 3px;\n"
      + "            font-size: 0.88em; color: #c7254e; }\n"
      + "    a { color: #1a56db; }\n"
      + "    a:visited { color: #6b30c7; }\n"
      + "    .muted { color: #999; font-style: italic; }\n"
      + "    .badge { display: inline-block; padding: 1px 7px; border-radius: 10px;\n"
      + "              font-size: 0.78em; font-weight: 600; white-space: nowrap; }\n"
      + "    .badge a { color: inherit; text-decoration: none; }\n"
      + "    .badge-blue   { background: #dbeafe; color: #1e40af; }\n"
      + "    .badge-green  { background: #dcfce7; color: #166534; }\n"
      + "    .badge-orange { background: #ffedd5; color: #9a3412; }\n"
      + "    .badge-purple { background: #ede9fe; color: #5b21b6; }\n"
      + "    .badge-grey   { background: #f3f4f6; color: #374151; }\n"
      + "    .action-card { border: 1px solid #ddd; border-radius: 6px;\n"
      + "                   padding: 1em 1.2em; margin-bottom: 1.2em;\n"
      + "                   background: #fff; }\n"
      + "    .action-card:target { border-color: #1a56db;\n"
      + "                          box-shadow: 0 0 0 3px #dbeafe; }\n"
      + "    ol.ops { margin: 0.6em 0 0 0; padding-left: 1.4em; }\n"
      + "    ol.ops li { margin-bottom: 0.3em; }\n"
      + "    li.on-error { color: #b91c1c; font-size: 0.9em; }\n";

    // -------------------------------------------------------------------------
    // Entry point
    // -------------------------------------------------------------------------

    public static void main( String[] args ) throws Exception {
        // At least the input path is required; without it the usage line goes to stderr and the
        // process exits with status 1.
        if ( args.length < 1 ) {
            System.err.println( "Usage: ViaDocumentator <file.via> [output.html]" );
            System.exit( 1 );
        }

        File viaFile    = new File( args[0] );
        // Without a second argument, the output name comes from the input's file name alone, not
        // its directory, so it is resolved against the working directory. A trailing ".via" is
        // stripped and ".html" appended: "orders.via" gives "orders.html", while "flow.txt" gives
        // "flow.txt.html".
        File outputFile = args.length > 1
            ? new File( args[1] )
            : new File( viaFile.getName().replaceFirst( "\\.via$", "" ) + ".html" );

        // The model is loaded before the writer is opened, so a load failure throws before the
        // output file is created or truncated.
        ViaModel model = ViaIO.load( viaFile );
        // try-with-resources closes the writer after generation, which flushes the buffered page
        // to disk.
        try ( PrintWriter w = new PrintWriter( new FileWriter( outputFile ) ) ) {
            generate( w, model, viaFile.getName() );
        }

        System.out.println( "Documentation → file://" + outputFile.getAbsolutePath() );
    }

    // -------------------------------------------------------------------------
    // Generation
    // -------------------------------------------------------------------------

    public static void generate( PrintWriter w, ViaModel m, String sourceName ) {
        // Uses the system default time zone; LocalDate.toString prints the date in ISO form, e.g.
        // 2024-03-05.
        LocalDate today = LocalDate.now();

        w.println( "<!DOCTYPE html>" );
        w.println( "<html lang='en'>" );
        w.println( "<head>" );
        w.println( "  <meta charset='UTF-8'>" );
        // The source name is escaped here and in the meta line, since a file name can contain
        // characters such as & or <.
        w.println( "  <title>Process Documentation – " + h( sourceName ) + "</title>" );
        w.println( "  <style>" );
        w.println( CSS );
        w.println( "  </style>" );
        w.println( "</head>" );
        w.println( "<body>" );

        w.println( "<h1>Process Documentation</h1>" );
        w.println( "<p class='meta'>Source: <code>" + h( sourceName ) + "</code>"
            + " &middot; Generated: " + today + "</p>" );
        // The "Actions" column counts pipelines, matching the section that renderActions titles
        // "Pipelines".
        w.println( "<table class='summary'>" );
        w.println( "<tr><th>Circles</th><th>States</th><th>Actions</th><th>Triggers</th></tr>" );
        w.println( "<tr>"
            + "<td>" + m.getCircles().size() + "</td>"
            + "<td>" + m.getStates().size() + "</td>"
            + "<td>" + m.getPipelines().size() + "</td>"
            + "<td>" + m.getTriggers().size() + "</td>"
            + "</tr>" );
        w.println( "</table>" );

        // Each href must equal the id of an h2 written by the render methods; "#pipelines" targets
        // the heading in renderActions.
        w.println( "<nav class='toc'>" );
        w.println( "  <a href='#stategraph'>State Graph</a>" );
        w.println( "  <a href='#circles'>Circles</a>" );
        w.println( "  <a href='#states'>States</a>" );
        w.println( "  <a href='#pipelines'>Actions</a>" );
        w.println( "  <a href='#triggers'>Triggers</a>" );
        w.println( "</nav>" );

        // This call order is the order of sections on the page and matches the table of contents
        // above.
        renderStateGraph( w, m );
        renderCircles( w, m );
        renderStates( w, m );
        renderActions( w, m );
        renderTriggers( w, m );

        // Mermaid is imported as an ES module from the jsDelivr CDN. With startOnLoad it renders
        // each div of class "mermaid" on page load, so the graph needs network access, while the
        // rest of the page does not.
        w.println( "<script type='module'>" );
        w.println( "  import mermaid from 'https://cdn.jsdelivr.net/npm/mermaid@11/dist/mermaid.esm.min.mjs';" );
        w.println( "  mermaid.initialize({ startOnLoad: true, theme: 'neutral' });" );
        w.println( "</script>" );

        w.println( "</body></html>" );
    }

    // -------------------------------------------------------------------------
    // State graph
    // -------------------------------------------------------------------------

    private static void renderStateGraph( PrintWriter w, ViaModel m ) {
        w.println( "<h2 id='stategraph'>State Graph</h2>" );
        // With no states, a short notice replaces the diagram block, so no Mermaid source is
        // written.
        if ( m.getStates().isEmpty() ) {
            w.println( "<p class='muted'>No states defined.</p>" );
            return;
        }
        w.println( "<p class='intro'>States and their transitions.</p>" );
        w.println( "<div class='mermaid'>" );
        w.println( "stateDiagram-v2" );
        // Each state is declared as one diagram node; this loop writes no transition lines.
        for ( ViaState s : m.getStates() ) {
            String desc = s.getDescription();
            // A non-empty description becomes the quoted label and is escaped so its quotes or
            // angle brackets cannot break the surrounding HTML; the id still goes through
            // mermaidId.
            if ( desc != null && !desc.isEmpty() ) {
                // Description as quoted label, sanitized ID as alias
                w.println( "    state \"" + h( desc ) + "\" as " + mermaidId( s.getId() ) );
            } else {
                // With a null or empty description, the sanitized id is both node name and label.
                w.println( "    " + mermaidId( s.getId() ) );
            }
        }
        w.println( "</div>" );
    }

    /**
     * Convert a state ID to a Mermaid-safe identifier by replacing any character
     * that is not alphanumeric with {@code _}.
     * e.g. {@code "source/source×destination"} → {@code "source_source_destination"},
     *      {@code "my-state"} → {@code "my_state"}
     */
    private static String mermaidId( String id ) {
        // Each character outside ASCII letters and digits becomes one underscore, including
        // non-ASCII letters, so "é" gives "_". Distinct ids can map to the same result: "a-b" and
        // "a.b" both become "a_b".
        return id.replaceAll( "[^A-Za-z0-9]", "_" );
    }

    // -------------------------------------------------------------------------
    // Circles
    // -------------------------------------------------------------------------

    private static void renderCircles( PrintWriter w, ViaModel m ) {
        w.println( "<h2 id='circles'>Circles</h2>" );
        w.println( "<p class='intro'>Groups of principals authorised to perform actions.</p>" );

        // Build circle → pipelines reverse map from state bindings
        Map<String, List<String>> circleToPipelines = new LinkedHashMap<>();
        // Every declared circle is seeded with an empty list in model order, so each one gets a
        // row even when nothing is bound to it.
        for ( DeclarativeCircle c : m.getCircles() ) {
            circleToPipelines.put( c.getId(), new ArrayList<>() );
        }
        for ( ViaState s : m.getStates() ) {
            for ( DecisionBinding b : s.getBindings() ) {
                List<String> pipelines = circleToPipelines.get( b.circleId );
                // A null list means the binding names a circle that was not declared, and that
                // binding is skipped. The contains check lists a pipeline once per circle, in
                // first-seen order, even when several states bind it.
                if ( pipelines != null && !pipelines.contains( b.pipelineId ) ) {
                    pipelines.add( b.pipelineId );
                }
            }
        }

        w.println( "<table>" );
        w.println( "<thead><tr>"
            + "<th>Circle</th><th>Description</th><th>Can trigger</th>"
            + "</tr></thead><tbody>" );
        for ( DeclarativeCircle c : m.getCircles() ) {
            w.println( "<tr>" );
            w.println( "  <td><code>" + h( c.getId() ) + "</code></td>" );
            w.println( "  <td>" + h( c.getDescription() ) + "</td>" );
            w.println( "  <td>" );
            // The lookup is non-null because every circle id was put into the map above.
            for ( String actionId : circleToPipelines.get( c.getId() ) ) {
                // The badge links to the pipeline's card anchor, which exists only if a pipeline
                // with that id is in the model.
                w.println( "    <span class='badge badge-blue'>"
                    + "<a href='#pipeline-" + h( actionId ) + "'>" + h( actionId ) + "</a>"
                    + "</span> " );
            }
            w.println( "  </td>" );
            w.println( "</tr>" );
        }
        w.println( "</tbody></table>" );
    }

    // -------------------------------------------------------------------------
    // States
    // -------------------------------------------------------------------------

    private static void renderStates( PrintWriter w, ViaModel m ) {
        w.println( "<h2 id='states'>States</h2>" );
        w.println( "<p class='intro'>Document sets — a resource is in a state when it "
            + "matches the state's condition. Actions bound to a state can be triggered "
            + "manually on any resource currently in that state.</p>" );

        w.println( "<table>" );
        w.println( "<thead><tr><th>State</th><th>Description</th>"
            + "<th>Pipeline</th><th>Authorised circle</th></tr></thead><tbody>" );

        // Writes one row per binding of each state, with the state's id and description cells
        // spanning all of its rows.
        for ( ViaState s : m.getStates() ) {
            List<DecisionBinding> bindings = s.getBindings();
            // The value is at least 1, so a state without bindings still gets one row. With 3
            // bindings, three rows are written and the first carries rowspan='3'.
            int rowspan = Math.max( bindings.size(), 1 );

            for ( int i = 0; i < rowspan; i++ ) {
                w.println( "<tr>" );
                // Only the first row emits the spanning id and description cells; later rows hold
                // just the binding cells, which HTML places beside the spanned ones.
                if ( i == 0 ) {
                    w.println( "  <td rowspan='" + rowspan + "'><code>"
                        + h( s.getId() ) + "</code></td>" );
                    String desc = s.getDescription();
                    w.println( "  <td rowspan='" + rowspan + "'>" + h( desc ) + "</td>" );
                }
                // colspan='2' fills both the Pipeline and Authorised circle columns when the state
                // has no bindings.
                if ( bindings.isEmpty() ) {
                    w.println( "  <td colspan='2' class='muted'>no pipelines bound</td>" );
                } else {
                    // i stays below bindings.size() here, because rowspan equals the size whenever
                    // the list is non-empty.
                    DecisionBinding b = bindings.get( i );
                    w.println( "  <td><a href='#pipeline-" + h( b.pipelineId ) + "'>"
                        + h( b.pipelineId ) + "</a></td>" );
                    w.println( "  <td><code>" + h( b.circleId ) + "</code></td>" );
                }
                w.println( "</tr>" );
            }
        }
        w.println( "</tbody></table>" );
    }

    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    private static void renderActions( PrintWriter w, ViaModel m ) {
        // The id 'pipelines' is the target of the table-of-contents link.
        w.println( "<h2 id='pipelines'>Pipelines</h2>" );
        w.println( "<p class='intro'>Named units of behaviour. Each pipeline runs a sequence "
            + "of operations on a resource.</p>" );

        for ( ViaPipeline action : m.getPipelines() ) {
            // This id is the link target used by the other sections; the CSS :target rule
            // highlights the card when it is reached through such a link.
            w.println( "<div class='action-card' id='pipeline-" + h( action.getId() ) + "'>" );
            w.println( "  <h3>" + h( action.getId() ) + "</h3>" );
            // The description paragraph is left out when it is null or empty.
            if ( action.getDescription() != null && !action.getDescription().isEmpty() ) {
                w.println( "  <p>" + h( action.getDescription() ) + "</p>" );
            }

            // Which states offer this pipeline?
            List<String> boundStates = new ArrayList<>();
            // Scans every binding of every state. A state that binds this pipeline for two circles
            // is listed twice, since the list is not de-duplicated.
            for ( ViaState s : m.getStates() ) {
                for ( DecisionBinding b : s.getBindings() ) {
                    if ( b.pipelineId.equals( action.getId() ) ) {
                        boundStates.add( s.getId() );
                    }
                }
            }
            if ( !boundStates.isEmpty() ) {
                // print keeps all state codes on one line inside a single paragraph, closed by the
                // println below.
                w.print( "  <p class='meta'>Triggered from state: " );
                for ( String state : boundStates ) {
                    w.print( "<code>" + h( state ) + "</code> " );
                }
                w.println( "</p>" );
            }

            // Shown only when the pipeline has a fixed resource, printed as "type / name".
            if ( action.getFixedResource() != null ) {
                ViaPipeline.ResourceRef ref = action.getFixedResource();
                w.println( "  <p class='meta'>Fixed resource: <code>"
                    + h( ref.type ) + " / " + h( ref.name ) + "</code></p>" );
            }

            w.println( "  <ol class='ops'>" );
            // Top-level operations start with an empty indent; nested error handlers add to it in
            // renderOperation.
            for ( Operation op : action.getOperations() ) {
                renderOperation( w, op, "" );
            }
            w.println( "  </ol>" );
            w.println( "</div>" );
        }
    }

    private static void renderOperation( PrintWriter w, Operation op, String indent ) {
        // Writes one list item per operation according to its subclass; a subclass not matched
        // below writes no item, yet its onError handler is still rendered.
        if ( op instanceof Operation.SetValues ) {
            Operation.SetValues sv = (Operation.SetValues) op;
            w.print( indent + "    <li><strong>set-values</strong>: " );
            boolean first = true;
            // Pairs are joined with ", " in the map's iteration order; String.valueOf prints a
            // null value as "null". For example, status=done and prio=1 render as "status = done,
            // prio = 1".
            for ( Map.Entry<String, Object> e : sv.values.entrySet() ) {
                if ( !first ) {
                    w.print( ", " );
                }
                w.print( "<code>" + h( e.getKey() ) + " = "
                    + h( String.valueOf( e.getValue() ) ) + "</code>" );
                first = false;
            }
            w.println( opQualifiers( op ) + "</li>" );
        } else if ( op instanceof Operation.Notify ) {
            Operation.Notify n = (Operation.Notify) op;
            w.print( indent + "    <li><strong>notify</strong> "
                + "<span class='badge badge-green'>" + h( n.type ) + "</span>" );
            // Each optional notify part is appended only when non-null, always in this order:
            // circle, recipient, subject, message, template.
            if ( n.circle != null ) {
                w.print( " → circle <code>" + h( n.circle ) + "</code>" );
            }
            if ( n.to != null ) {
                w.print( " → <code>" + h( n.to ) + "</code>" );
            }
            if ( n.subject != null ) {
                w.print( ", subject: <em>" + h( n.subject ) + "</em>" );
            }
            if ( n.message != null ) {
                w.print( ", message: <em>" + h( n.message ) + "</em>" );
            }
            if ( n.template != null ) {
                w.print( ", template: <code>" + h( n.template ) + "</code>" );
            }
            w.println( opQualifiers( op ) + "</li>" );
        } else if ( op instanceof Operation.Call ) {
            Operation.Call c = (Operation.Call) op;
            w.println( indent + "    <li><strong>call</strong> "
                + "<code>" + h( c.className ) + "</code>"
                + opQualifiers( op ) + "</li>" );
        }

        // The error handler is a single operation rendered recursively inside a nested list, with
        // the indent two spaces deeper per level. A chain of handlers therefore nests once per
        // link, and the indent only affects each item's leading whitespace.
        if ( op.onError != null ) {
            w.println( indent + "    <ul><li class='on-error'>on error:" );
            w.println( "      <ol>" );
            renderOperation( w, op.onError, indent + "  " );
            w.println( "      </ol>" );
            w.println( "    </li></ul>" );
        }
    }

    private static String opQualifiers( Operation op ) {
        // The orange badge is appended after the operation's own content, before the closing tag.
        if ( op.continueOnError ) {
            return " <span class='badge badge-orange'>continue-on-error</span>";
        }
        return "";
    }

    // -------------------------------------------------------------------------
    // Triggers
    // -------------------------------------------------------------------------

    private static void renderTriggers( PrintWriter w, ViaModel m ) {
        w.println( "<h2 id='triggers'>Triggers</h2>" );
        w.println( "<p class='intro'>Automatic triggers fire an action without manual "
            + "user interaction.</p>" );

        w.println( "<table>" );
        w.println( "<thead><tr>"
            + "<th>Trigger</th><th>Kind</th><th>Condition</th>"
            + "<th>Action</th><th>Run as</th>"
            + "</tr></thead><tbody>" );

        // Writes one table row per trigger in model order; the description, when present, goes
        // under the id in small text.
        for ( ViaTrigger t : m.getTriggers() ) {
            w.println( "<tr>" );

            // Name + description
            w.println( "  <td><code>" + h( t.getId() ) + "</code>"
                + ( t.description != null && !t.description.isEmpty()
                    ? "<br><small>" + h( t.description ) + "</small>"
                    : "" )
                + "</td>" );

            // Kind badge
            String kindClass = kindBadgeClass( t.kind );
            // The enum name is lower-cased with underscores turned into hyphens, so
            // ON_FIELD_CHANGE is shown as "on-field-change".
            w.println( "  <td><span class='badge " + kindClass + "'>"
                + h( t.kind.name().toLowerCase().replace( '_', '-' ) )
                + "</span></td>" );

            // Condition summary
            w.println( "  <td>" + triggerCondition( t ) + "</td>" );

            // Action link
            w.println( "  <td><a href='#pipeline-" + h( t.pipelineId ) + "'>"
                + h( t.pipelineId ) + "</a></td>" );

            // Run as
            w.println( "  <td>" + ( t.runAs != null
                ? "<code>" + h( t.runAs ) + "</code>"
                : "<span class='muted'>user who caused change</span>" ) + "</td>" );

            w.println( "</tr>" );
        }
        w.println( "</tbody></table>" );
    }

    /**
     * Builds the Condition cell from the fields that belong to the trigger's kind; a kind with no
     * case here gives an empty cell.
     */
    private static String triggerCondition( ViaTrigger t ) {
        switch ( t.kind ) {
            case TIMED:
                return "cron: <code>" + h( t.cron ) + "</code>";
            case ON_FIELD_CHANGE: {
                StringBuilder sb = new StringBuilder();
                sb.append( "<code>" ).append( h( t.type ) ).append( "." )
                  .append( h( t.field ) ).append( "</code>" );
                // The "changes" clause appears only when from or to is set. With type order, field
                // status and only to "done", the result is "order.status changes to done".
                if ( t.from != null || t.to != null ) {
                    sb.append( " changes" );
                    if ( t.from != null ) {
                        sb.append( " from <code>" ).append( h( t.from ) ).append( "</code>" );
                    }
                    if ( t.to != null ) {
                        sb.append( " to <code>" ).append( h( t.to ) ).append( "</code>" );
                    }
                }
                return sb.toString();
            }
            case ON_FILE_CHANGE:
                // Events are joined with ", " in parentheses; null events omit the parentheses,
                // while an empty list gives " ()".
                return "file: <code>" + h( t.path ) + "</code>"
                    + ( t.events != null ? " (" + h( String.join( ", ", t.events ) ) + ")" : "" );
            case ON_API_CALL:
                return "API call: <code>" + h( t.apiName ) + "</code>";
            default:
                return "";
        }
    }

    /**
     * Maps each kind to one of the badge colour classes defined in CSS; any other kind falls back
     * to grey.
     */
    private static String kindBadgeClass( ViaTrigger.Kind kind ) {
        switch ( kind ) {
            case TIMED:           return "badge-blue";
            case ON_FIELD_CHANGE: return "badge-green";
            case ON_FILE_CHANGE:  return "badge-orange";
            case ON_API_CALL:     return "badge-purple";
            default:              return "badge-grey";
        }
    }

    // -------------------------------------------------------------------------
    // Util
    // -------------------------------------------------------------------------

    private static String h( String s ) {
        // null becomes an empty string, so optional model fields render as blank cells instead of
        // "null".
        if ( s == null ) {
            return "";
        }
        // & is replaced first so the entities produced by the later replacements are not escaped
        // again: "<a&b>" becomes "&lt;a&amp;b&gt;". Single quotes are escaped too because the page
        // quotes its attribute values with them.
        return s.replace( "&", "&amp;" )
                .replace( "<", "&lt;" )
                .replace( ">", "&gt;" )
                .replace( "\"", "&quot;" )
                .replace( "'", "&#39;" );
    }

}
