/*
 * Runs a browser front end for the via simulator as one servlet. The constructor loads the via
 * model and the resource store, wires them into a ViaEngine, and starts a ViaScheduler for timed
 * triggers; destroy stops that scheduler. GET either streams a PNG or CSS file from the classpath
 * or renders a full HTML page for one section. POST routes a small set of action paths to the
 * engine, the message store or the log, then redirects back to a GET page. The chosen principal
 * travels as the "as" query parameter, and the outcome travels as "ok" or "error". Every request
 * shares the same store, engine, log and message store.
 */
package com.cyteto.via.ui;

import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;
import com.cyteto.via.engine.AvailableDecision;
import com.cyteto.via.engine.ExecutionLog;
import com.cyteto.via.engine.ViaEngine;
import com.cyteto.via.engine.ViaScheduler;
import com.cyteto.via.io.ViaIO;
import com.cyteto.via.model.DecisionBinding;
import com.cyteto.via.model.ViaModel;
import com.cyteto.via.model.ViaState;
import com.cyteto.via.model.ViaTrigger;
import com.cyteto.via.sim.SimDomainContext;
import com.cyteto.via.sim.SimMessage;
import com.cyteto.via.sim.SimMessageStore;
import com.cyteto.via.sim.SimQueryEvaluator;
import com.cyteto.via.sim.SimResource;
import com.cyteto.via.sim.SimStore;
import com.cyteto.via.sim.SimTypeMatcher;
import com.cyteto.via.sim.SimViaSession;
import com.cyteto.via.sim.StubRuntime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.SchedulerException;

/**
 * Browser UI for the via simulator.
 *
 * <p>The "As" selector uses the simulated {@link SimStore} principals as the
 * identity database.</p>
 */
public class ViaUiServlet extends HttpServlet {

    /**
     * Both files are kept only for their names, which appear in the page title and on the home
     * page; the loaded contents live in the engine and the store.
     */
    private final File         viaFile;
    private final File         resourcesFile;
    /**
     * Source of every document and principal shown or acted on; the engine, the domain context and
     * the runtime all read this same instance.
     */
    private final SimStore     store;
    private final ViaEngine    engine;
    /**
     * Shared with the engine and the StubRuntime, which append to it; the Log page and the nav
     * badge read it, and /log/clear empties it.
     */
    private final ExecutionLog log;
    /**
     * Per-principal inboxes, keyed by principal id; the StubRuntime receives this instance, and
     * the inbox panel and the /inbox POSTs read and change it.
     */
    private final SimMessageStore messages;
    /**
     * Started in the constructor and stopped in destroy, so timed triggers run for the servlet's
     * lifetime.
     */
    private final ViaScheduler scheduler;

    public ViaUiServlet( final File viaFile, final File resourcesFile ) throws IOException, SchedulerException {
        this.viaFile        = viaFile;
        this.resourcesFile  = resourcesFile;

        // The model must be loaded before the engine and the runtime are built, because both
        // receive it; a load failure surfaces as IOException from the constructor.
        final ViaModel model = ViaIO.load( viaFile );
        store = SimStore.load( resourcesFile );

        log       = new ExecutionLog();
        messages  = new SimMessageStore();
        // One context instance is passed to both the engine and the StubRuntime, so both see the
        // same store.
        final SimDomainContext context = new SimDomainContext( store );
        // The lambda after SimViaSession::new is the engine's membership function for a state:
        // each call scans every document in the store and keeps those that SimQueryEvaluator
        // matches against the state's query. Every membersOf call therefore costs one pass over
        // all documents.
        engine = new ViaEngine(
            model,
            context,
            new SimTypeMatcher(),
            store::getPrincipal,
            SimViaSession::new,
            state -> store.allDocuments().stream()
                .filter( r -> SimQueryEvaluator.matches( (SimResource)r, state.getQuery() ) )
                .collect( Collectors.toList() ),
            store::findByTypeAndName,
            new StubRuntime( log, store, model, context, messages ),
            log );
        // The scheduler wraps the fully built engine, so it has to come last. Starting it here
        // means timed triggers can fire before the first request; a start failure is thrown as
        // SchedulerException.
        scheduler = new ViaScheduler( engine );
        scheduler.start();
    }

    /** Stopping the server stops the timed triggers too. */
    @Override
    public void destroy() {
        // destroy cannot throw a checked exception, so a failed stop is rethrown unchecked as
        // IllegalStateException.
        try {
            scheduler.stop();
        } catch ( final SchedulerException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    protected void doGet( final HttpServletRequest request, final HttpServletResponse response )
            throws IOException {
        // A null or empty path info becomes "/", which falls through to normal page rendering.
        final String path = coalesce( request.getPathInfo(), "/" );
        if ( (path.startsWith( "/images/" ) && path.endsWith( ".png" ))
                || (path.startsWith( "/css/"    ) && path.endsWith( ".css" )) ) {
            // The path starts with "/", so the lookup resolves from the classpath root rather than
            // from this class's package.
            try ( final InputStream in = getClass().getResourceAsStream( path ) ) {
                // A matching path with no resource behind it gets a 404 instead of falling back to
                // a page.
                if ( in == null ) { response.sendError( HttpServletResponse.SC_NOT_FOUND ); return; }
                // The content type is picked from the suffix alone; the prefix check above
                // guarantees it is one of the two.
                response.setContentType( path.endsWith( ".css" ) ? "text/css" : "image/png" );
                // Copies the resource in 4096-byte chunks until read returns -1;
                // try-with-resources closes the stream even if writing fails.
                final byte[] buf = new byte[4096]; int n;
                while ( (n = in.read( buf )) != -1 ) response.getOutputStream().write( buf, 0, n );
            }
            // Without this return, the page HTML would be appended after the file bytes.
            return;
        }

        // Defaults to "home". An unknown section value also renders the home page, through the
        // default branch in renderPage.
        final String section = coalesce( request.getParameter( "section" ), "home" );
        // Left untrimmed and possibly null. Each renderer treats null and "" alike as "no
        // principal selected".
        final String as      = request.getParameter( "as" );
        // error and ok are normally set by the redirects that doPost builds, and renderPage shows
        // them as escaped alert banners.
        final String error   = request.getParameter( "error" );
        final String ok      = request.getParameter( "ok" );

        response.setContentType( "text/html; charset=UTF-8" );
        renderPage( response.getWriter(), section, as, error, ok );
    }

    @Override
    protected void doPost( final HttpServletRequest request, final HttpServletResponse response )
            throws IOException {
        // Uses the same null-to-"/" rule as doGet, so an empty path reaches dispatch's default
        // branch.
        final String path = coalesce( request.getPathInfo(), "/" );
        // p returns "" for a missing parameter, so dispatch can call as.isEmpty() without a null
        // check.
        final String as   = p( request, "as" );
        try {
            // Post/Redirect/Get: every POST ends in a redirect, so reloading the result page does
            // not repeat the action.
            final String redir = dispatch( path, request, as );
            response.sendRedirect( redir );
        } catch ( final Exception e ) {
            // Any exception, including the IllegalArgumentExceptions from requirePrincipal and
            // requireResource, becomes a redirect to the section matching the path. For example, a
            // failing /field/set for resource "x" redirects to
            // "/?section=resources&error=Unknown+resource%3A+x" plus the as parameter. A null or
            // empty message is shown as "Unknown error".
            final String section = deriveSection( path );
            response.sendRedirect( "/?section=" + section
                + asParam( as ) + "&error=" + urlEncode( coalesce( e.getMessage(), "Unknown error" ) ) );
        }
    }

    // =========================================================================
    // POST dispatcher
    // =========================================================================

    private String dispatch( final String path, final HttpServletRequest req, final String as ) throws Exception {
        // Matches the exact path string; each case returns the redirect target that doPost sends.
        switch ( path ) {
            case "/action/run": {
                final String actionId   = p( req, "actionId" );
                final String resourceId = p( req, "resourceId" );
                // The principal is resolved before the resource. With no principal chosen, the
                // error is "No principal selected" even if the resource id is bad as well.
                final Principal principal = requirePrincipal( as );
                final SimResource resource = requireResource( resourceId );
                // A fresh SimViaSession wraps the principal for each request; no session is kept
                // between requests.
                engine.runManual( new SimViaSession( principal ), actionId, resource );
                return "/?section=todo" + asParam( as )
                    + "&ok=" + urlEncode( "Ran " + actionId + " on " + resource.getDisplayName() );
            }
            case "/field/set": {
                final String resourceId = p( req, "resourceId" );
                final String field      = p( req, "field" );
                final String value      = p( req, "value" );
                final Principal principal = requirePrincipal( as );
                final SimResource resource = requireResource( resourceId );
                // Changing a field goes through the engine rather than the store directly. On the
                // Triggers page, the servlet tells users that field-change triggers fire when a
                // field is set here.
                engine.changeField( new SimViaSession( principal ), resource, field, value );
                return "/?section=resources" + asParam( as )
                    + "&ok=" + urlEncode( "Set " + field + " on " + resource.getDisplayName() );
            }
            case "/trigger/fire": {
                final String triggerId = p( req, "triggerId" );
                final String resourceId = p( req, "resourceId" );
                // An empty resourceId means "no resource", and the engine receives null. The
                // Triggers page only adds a resourceId input for ON_API_CALL triggers. Firing
                // needs no principal.
                final SimResource resource = resourceId.isEmpty() ? null : requireResource( resourceId );
                engine.fireTrigger( triggerId, resource );
                return "/?section=triggers" + asParam( as )
                    + "&ok=" + urlEncode( "Fired trigger " + triggerId );
            }
            case "/inbox/read": {
                // With no principal chosen, nothing is marked, but the redirect still happens.
                if ( !as.isEmpty() ) messages.markAllRead( as );
                // asParam starts with "&"; replacing that first "&" with "?" makes it the start of
                // a query. For example, "alice" yields "/?as=alice", and an empty as yields "/".
                return "/" + asParam( as ).replaceFirst( "^&", "?" );
            }
            case "/inbox/clear": {
                if ( !as.isEmpty() ) messages.clearInbox( as );
                return "/" + asParam( as ).replaceFirst( "^&", "?" );
            }
            case "/log/clear": {
                // Empties the shared log, which also resets the nav badge and the home-page count.
                log.clear();
                return "/?section=log" + asParam( as );
            }
            default:
                // An unknown POST path redirects to home, keeping the principal, and reports no
                // error.
                return "/" + (as.isEmpty() ? "" : "?as=" + urlEncode( as ));
        }
    }

    /**
     * Picks the section to return to when a POST fails, by path prefix. /inbox paths fall to
     * "home", which is where the inbox is drawn.
     */
    private static String deriveSection( final String path ) {
        if ( path.startsWith( "/action"  ) ) return "todo";
        if ( path.startsWith( "/field"   ) ) return "resources";
        if ( path.startsWith( "/trigger" ) ) return "triggers";
        if ( path.startsWith( "/log"     ) ) return "log";
        return "home";
    }

    private static String asParam( final String as ) {
        // Returns a fragment meant to follow an existing query, for example "&as=alice". Null or
        // empty gives "", so callers can always append it.
        return ( as != null && !as.isEmpty() ) ? "&as=" + urlEncode( as ) : "";
    }

    /**
     * Resolves {@code principalId} to a {@link Principal} from the simulated store.
     * Throws if blank or not found so all POST handlers fail fast with a clear error.
     */
    private Principal requirePrincipal( final String principalId ) {
        if ( principalId == null || principalId.isEmpty() )
            throw new IllegalArgumentException( "No principal selected — choose 'As:' in the top bar" );
        // A non-empty id that the store does not know gives a different message from the blank
        // case, and both reach the user through doPost's error redirect.
        final Principal p = store.getPrincipal( principalId );
        if ( p == null ) throw new IllegalArgumentException( "Unknown principal: " + principalId );
        return p;
    }

    private SimResource requireResource( final String resourceId ) {
        // The message of the exception below becomes the error banner text through doPost's catch
        // block.
        final SimResource r = store.get( resourceId );
        if ( r == null ) throw new IllegalArgumentException( "Unknown resource: " + resourceId );
        return r;
    }

    // =========================================================================
    // Page shell
    // =========================================================================

    private void renderPage( final PrintWriter w, final String section,
                              final String as, final String error, final String ok ) {
        // Writes the whole HTML document on every GET. The nav bar, the principal selector and the
        // alerts are the same for every section; only the container body changes with section.
        w.println( "<!DOCTYPE html>" );
        w.println( "<html lang='en'>" );
        w.println( "<head>" );
        w.println( "  <meta charset='UTF-8'>" );
        w.println( "  <meta name='viewport' content='width=device-width, initial-scale=1'>" );
        // The file name is escaped because it goes into markup.
        w.println( "  <title>via – " + h( viaFile.getName() ) + "</title>" );
        w.println( "  <link rel='stylesheet' href='https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/css/bootstrap.min.css' crossorigin='anonymous'>" );
        w.println( "  <link rel='stylesheet' href='https://cdn.jsdelivr.net/npm/bootstrap-icons@1.11.3/font/bootstrap-icons.min.css' crossorigin='anonymous'>" );
        // This stylesheet is served by doGet's static-file branch from the classpath.
        w.println( "  <link rel='stylesheet' href='/css/via-ui.css'>" );
        w.println( "</head>" );
        w.println( "<body class='bg-light'>" );

        w.println( "<nav class='navbar navbar-expand navbar-dark bg-dark sticky-top px-3 gap-3'>" );
        w.println( "  <a class='navbar-brand d-flex align-items-center' href='/'>"
                 + "<img src='/images/via-logo.png' height='28' class='me-2'>via</a>" );
        w.println( "  <div class='navbar-nav me-auto' id='via-nav'>" );
        // Nav links carry only the section. The script at the end of the page appends the current
        // as value to them.
        navLink( w, section, "home",      "Home" );
        navLink( w, section, "status",    "Status Dashboard" );
        navLink( w, section, "resources", "Resources" );
        navLink( w, section, "todo",      "Todo" );
        navLink( w, section, "triggers",  "Triggers" );
        // The badge is shown only when the log has at least one entry.
        final int logCount = log.getEntries().size();
        // The raw variant is needed because this label contains span markup, which navLink would
        // escape into visible text.
        navLinkRaw( w, section, "log",
            "Log" + (logCount > 0 ? " <span class='badge bg-secondary ms-1'>" + logCount + "</span>" : "") );
        w.println( "  </div>" );

        // "As" selector — uses simulated store principals
        w.println( "  <form class='d-flex align-items-center gap-2' method='get' id='as-form'>" );
        // The hidden section field keeps the current page when the selector changes, because the
        // form submits by GET with section and as.
        w.println( "    <input type='hidden' name='section' value='" + h( section ) + "'>" );
        w.println( "    <label class='text-white-50 small mb-0 text-nowrap'>As:</label>" );
        w.println( "    <select name='as' class='form-select form-select-sm via-as-select' "
                 + "onchange='this.form.submit()'>" );
        // The empty option submits as="", which every renderer treats as no principal.
        w.println( "      <option value=''>— nobody —</option>" );
        for ( final Principal p : store.allPrincipals() ) {
            // Each principal is cast to SimResource to get its id, so every principal in the store
            // must be a SimResource.
            final String pid = ((SimResource)p).getId();
            // equals returns false when as is null, so nobody is preselected and the browser shows
            // the "nobody" option.
            final boolean sel = pid.equals( as );
            w.println( "      <option value='" + h( pid ) + "'" + (sel ? " selected" : "") + ">"
                     + h( p.getDisplayName() ) + "</option>" );
        }
        w.println( "    </select>" );
        w.println( "  </form>" );

        w.println( "</nav>" );

        // Alerts sit below the nav bar
        if ( error != null && !error.isEmpty() ) {
            w.println( "<div class='container-fluid mt-2'>" );
            w.println( "  <div class='alert alert-danger alert-dismissible mb-0'>"
                     + "<strong>Error:</strong> " + h( error )
                     + "<button type='button' class='btn-close' data-bs-dismiss='alert'></button></div>" );
            w.println( "</div>" );
        }
        if ( ok != null && !ok.isEmpty() ) {
            w.println( "<div class='container-fluid mt-2'>" );
            w.println( "  <div class='alert alert-success alert-dismissible mb-0'>"
                     + h( ok )
                     + "<button type='button' class='btn-close' data-bs-dismiss='alert'></button></div>" );
            w.println( "</div>" );
        }

        w.println( "<div class='container-fluid mt-3'>" );
        // Any section value that is not listed, including "home", falls to renderHome.
        switch ( section ) {
            case "status":    renderStatus(    w, as ); break;
            case "resources": renderResources( w, as ); break;
            case "todo":      renderTodo(      w, as ); break;
            case "triggers":  renderTriggers(  w, as ); break;
            case "log":       renderLog(       w, as ); break;
            default:          renderHome(      w, as ); break;
        }
        w.println( "</div>" );

        w.println( "<script src='https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/js/bootstrap.bundle.min.js' crossorigin='anonymous'></script>" );
        w.println( "<script>" );
        // Client-side step: when the URL has an as parameter, it rewrites each nav link's href to
        // include it. Switching sections then keeps the selected principal. Without that
        // parameter, the links stay unchanged.
        w.println( "(function() {" );
        w.println( "  var as = new URLSearchParams(location.search).get('as');" );
        w.println( "  if (!as) return;" );
        w.println( "  document.querySelectorAll('#via-nav .nav-link').forEach(function(a) {" );
        w.println( "    var u = new URL(a.href); u.searchParams.set('as', as); a.href = u.toString();" );
        w.println( "  });" );
        w.println( "})();" );
        w.println( "</script>" );
        w.println( "</body></html>" );
    }

    private void navLink( final PrintWriter w, final String current, final String s, final String label ) {
        // The link is marked active only on an exact match between its section and the current
        // one.
        final String cls = s.equals( current ) ? "nav-link active" : "nav-link";
        w.println( "    <a class='" + cls + "' href='/?section=" + s + "'>" + h( label ) + "</a>" );
    }

    private void navLinkRaw( final PrintWriter w, final String current, final String s, final String label ) {
        final String cls = s.equals( current ) ? "nav-link active" : "nav-link";
        // The label is written without escaping, so callers must pass finished markup.
        w.println( "    <a class='" + cls + "' href='/?section=" + s + "'>" + label + "</a>" );
    }

    // =========================================================================
    // Home
    // =========================================================================

    private void renderHome( final PrintWriter w, final String as ) {
        // Every count on this page is recomputed from the model, the store and the log on each
        // request.
        final ViaModel model = engine.getModel();

        w.println( "<div class='row mt-4 align-items-start'>" );

        // Logo card
        w.println( "  <div class='col-md-4 text-center mb-4 mb-md-0 pt-3'>" );
        w.println( "    <img src='/images/via-logo.png' alt='via' class='img-fluid via-home-logo'>" );
        w.println( "    <p class='text-muted via-home-tagline'>via Simulator</p>" );
        w.println( "  </div>" );

        // Navigation list-group (middle column)
        w.println( "  <div class='col-md-4 mb-4'>" );
        w.println( "    <div class='list-group'>" );
        homeItem( w, "/?section=status",    "bi-kanban",          "success",   "Status Dashboard",
            model.getStates().size() + " state(s) · " + store.allDocuments().size() + " document(s)" );
        homeItem( w, "/?section=resources", "bi-database",        "secondary", "Resources",
            store.allDocuments().size() + " document(s) · " + store.allPrincipals().size() + " principal(s)" );
        homeItem( w, "/?section=todo",      "bi-check2-square",   "primary",   "Todo",
            model.getStates().size() + " state(s) · " + model.getPipelines().size() + " pipeline(s)" );
        homeItem( w, "/?section=triggers",  "bi-lightning",       "warning",   "Triggers",
            model.getTriggers().size() + " trigger(s)" );
        homeItem( w, "/?section=log",       "bi-journal-text",    "dark",      "Log",
            log.getEntries().size() + " entr" + (log.getEntries().size() == 1 ? "y" : "ies") );
        w.println( "    </div>" );
        w.println( "    <p class='text-muted mt-3 small'>" + h( viaFile.getName() )
                 + " · " + h( resourcesFile.getName() ) + "</p>" );
        w.println( "  </div>" );

        // Inbox (right column)
        w.println( "  <div class='col-md-4'>" );
        // The inbox fills the right column and handles a missing principal itself.
        renderInbox( w, as );
        w.println( "  </div>" );

        w.println( "</div>" );
    }

    private void renderInbox( final PrintWriter w, final String as ) {
        // A null principal gives 0 without querying the message store; an empty string is still
        // passed through to unreadCount.
        final int unread = ( as != null ) ? messages.unreadCount( as ) : 0;
        w.println( "<div class='d-flex align-items-center mb-2 gap-2'>" );
        w.println( "  <h6 class='mb-0'><i class='bi bi-inbox me-1'></i>Inbox</h6>" );
        if ( unread > 0 )
            w.println( "  <span class='badge bg-danger'>" + unread + " new</span>" );
        // The Clear button appears for any selected principal, while Mark read appears only when
        // something is unread.
        if ( as != null && !as.isEmpty() ) {
            w.println( "  <div class='ms-auto d-flex gap-1'>" );
            if ( unread > 0 ) {
                w.println( "    <form method='post' action='/inbox/read' class='d-inline'>" );
                // The hidden as field is needed because dispatch reads the principal only from the
                // POST body, not from the page URL.
                w.println( "      <input type='hidden' name='as' value='" + h( as ) + "'>" );
                w.println( "      <button class='btn btn-outline-secondary btn-sm'>Mark read</button>" );
                w.println( "    </form>" );
            }
            w.println( "    <form method='post' action='/inbox/clear' class='d-inline'>" );
            w.println( "      <input type='hidden' name='as' value='" + h( as ) + "'>" );
            w.println( "      <button class='btn btn-outline-danger btn-sm'>Clear</button>" );
            w.println( "    </form>" );
            w.println( "  </div>" );
        }
        w.println( "</div>" );

        // The header above is drawn even with no principal, and this hint replaces the message
        // list.
        if ( as == null || as.isEmpty() ) {
            w.println( "<p class='text-muted small'>Select a principal to see their inbox.</p>" );
            return;
        }

        final List<SimMessage> msgs = messages.getMessages( as );
        if ( msgs.isEmpty() ) {
            w.println( "<p class='text-muted small fst-italic'>No messages.</p>" );
            return;
        }

        w.println( "<div class='list-group list-group-flush via-inbox'>" );
        // Walks the list from its last element to its first, so messages appear in the reverse of
        // the order getMessages returns them.
        for ( int i = msgs.size() - 1; i >= 0; i-- ) {
            final SimMessage m = msgs.get( i );
            // Unread messages get a tinted background; read ones a white one.
            final String unreadClass = m.read ? "bg-white" : "bg-primary bg-opacity-10";
            w.println( "  <div class='list-group-item px-2 py-2 " + unreadClass + "'>" );
            w.println( "    <div class='d-flex justify-content-between align-items-start'>" );
            w.println( "      <small class='text-muted'>"
                     + "<i class='bi bi-people me-1'></i>" + h( m.circleId )
                     + (m.resourceName != null ? " · " + h( m.resourceName ) : "")
                     + "</small>" );
            w.println( "      <small class='text-muted text-nowrap ms-2'>" + h( m.sentAt ) + "</small>" );
            w.println( "    </div>" );
            // Subject and body lines are skipped when null or empty, so a message may show only
            // its header row.
            if ( m.subject != null && !m.subject.isEmpty() )
                w.println( "    <div class='fw-semibold small'>" + h( m.subject ) + "</div>" );
            if ( m.body != null && !m.body.isEmpty() )
                w.println( "    <div class='small'>" + h( m.body ) + "</div>" );
            w.println( "  </div>" );
        }
        w.println( "</div>" );
    }

    private void homeItem( final PrintWriter w, final String href, final String icon,
                            final String color, final String title, final String subtitle ) {
        // href, icon and color are written as given; every call in renderHome passes literals.
        // Only title and subtitle go through h.
        w.println( "  <a href='" + href + "' "
                 + "class='list-group-item list-group-item-action d-flex align-items-center py-3'>" );
        w.println( "    <i class='bi " + icon + " fs-3 me-3 text-" + color + "'></i>" );
        w.println( "    <div class='flex-grow-1'>"
                 + "<div class='fw-semibold'>" + h( title ) + "</div>"
                 + "<small class='text-muted'>" + h( subtitle ) + "</small>"
                 + "</div>" );
        w.println( "    <i class='bi bi-chevron-right text-muted'></i>" );
        w.println( "  </a>" );
    }

    // =========================================================================
    // Status Dashboard
    // =========================================================================

    private void renderStatus( final PrintWriter w, final String as ) {
        // principal is null both when no principal is chosen and when the id is unknown; either
        // way no action buttons are drawn.
        final Principal principal = (as != null && !as.isEmpty()) ? store.getPrincipal( as ) : null;
        final ViaModel model = engine.getModel();

        w.println( "<h5 class='mb-3'>Status Dashboard</h5>" );

        // Collects the id of every resource that belongs to at least one state, in encounter
        // order. The "No state" card below lists every other document. A resource matched by two
        // states appears in both cards.
        final Set<String> assignedIds = new LinkedHashSet<>();

        for ( final ViaState state : model.getStates() ) {
            // membersOf goes through the constructor's membership lambda, so each state costs one
            // scan of all documents.
            final List<Resource> members = engine.membersOf( state );
            for ( final Resource r : members ) assignedIds.add( ((SimResource)r).getId() );

            // A state with no decision bindings never shows action buttons, even with a principal
            // selected.
            final boolean hasBindings = !state.getBindings().isEmpty();

            w.println( "<div class='card mb-4'>" );
            w.println( "  <div class='card-header d-flex align-items-center gap-2 flex-wrap'>" );
            w.println( "    <span class='fw-semibold me-1'>" + h( state.getId() ) + "</span>" );
            for ( final DecisionBinding b : state.getBindings() ) {
                w.println( "    <span class='badge bg-primary'>" + h( b.pipelineId ) + "</span>"
                         + "<span class='text-white-50 small'>← " + h( b.circleId ) + "</span>" );
            }
            // Pluralizes the member count: 1 gives "1 resource", and other counts give
            // "resources".
            w.println( "    <span class='badge bg-secondary ms-auto'>"
                     + members.size() + " resource" + (members.size() == 1 ? "" : "s") + "</span>" );
            w.println( "  </div>" );

            // An empty state still gets a card, so every state in the model is listed.
            if ( members.isEmpty() ) {
                w.println( "  <div class='card-body py-2 text-muted fst-italic small'>"
                         + "No resources currently in this state.</div>" );
            } else {
                // The extra header cell and the per-row action cell are both controlled by this
                // flag, so columns stay aligned.
                final boolean showActions = ( principal != null && hasBindings );
                w.println( "  <div class='p-0'>" );
                w.println( "  <table class='table table-sm table-hover align-middle mb-0'>" );
                w.println( "  <thead class='table-light'><tr>"
                         + "<th>Type</th><th>ID</th><th>Name</th><th>Fields</th>"
                         + (showActions ? "<th></th>" : "")
                         + "</tr></thead><tbody>" );
                for ( final Resource r : members ) {
                    final SimResource sr = (SimResource)r;
                    w.println( "  <tr>" );
                    w.println( "    <td><code>" + h( sr.getType() ) + "</code></td>" );
                    w.println( "    <td><code>" + h( sr.getId()   ) + "</code></td>" );
                    w.println( "    <td>" + h( sr.getDisplayName() ) + "</td>" );
                    w.println( "    <td>" );
                    // Each field is shown as "key: value", with the value converted by
                    // String.valueOf; a null value prints as "null".
                    for ( final Map.Entry<String,Object> fe : sr.getFields().entrySet() ) {
                        w.println( "      <span class='badge bg-secondary me-1'>"
                                 + h( fe.getKey() ) + ": <span class='fw-normal'>"
                                 + h( String.valueOf( fe.getValue() ) ) + "</span></span>" );
                    }
                    w.println( "    </td>" );
                    if ( showActions ) {
                        w.println( "    <td class='text-end'>" );
                        // availableDecisions can return decisions for every state the resource is
                        // in. The check below keeps only this card's state, so a resource in two
                        // states shows each state's buttons in its own card.
                        for ( final AvailableDecision d : engine.availableDecisions( principal, r ) ) {
                            if ( !d.state.getId().equals( state.getId() ) ) continue;
                            w.println( "      <form method='post' action='/action/run' class='d-inline me-1'>" );
                            w.println( "        <input type='hidden' name='as' value='" + h( as ) + "'>" );
                            w.println( "        <input type='hidden' name='actionId' value='" + h( d.pipeline.getId() ) + "'>" );
                            w.println( "        <input type='hidden' name='resourceId' value='" + h( sr.getId() ) + "'>" );
                            // The button tooltip names the circle that grants the decision.
                            w.println( "        <button class='btn btn-sm btn-outline-primary' "
                                     + "title='circle: " + h( d.binding.circleId ) + "'>"
                                     + "<i class='bi bi-play-fill me-1'></i>"
                                     + h( d.pipeline.getId() ) + "</button>" );
                            w.println( "      </form>" );
                        }
                        w.println( "    </td>" );
                    }
                    w.println( "  </tr>" );
                }
                w.println( "  </tbody></table>" );
                w.println( "  </div>" );
            }
            w.println( "</div>" );
        }

        // Unassigned resources
        final List<Resource> unassigned = new ArrayList<>();
        // Keeps store order and drops every id collected in assignedIds.
        for ( final Resource r : store.allDocuments() ) {
            if ( !assignedIds.contains( ((SimResource)r).getId() ) ) unassigned.add( r );
        }
        // The "No state" card is left out entirely when every document is in some state.
        if ( !unassigned.isEmpty() ) {
            w.println( "<div class='card mb-4 border-secondary'>" );
            w.println( "  <div class='card-header text-muted'>"
                     + "No state <span class='badge bg-secondary ms-1'>" + unassigned.size() + "</span>"
                     + "</div>" );
            w.println( "  <div class='p-0'>" );
            w.println( "  <table class='table table-sm table-hover align-middle mb-0'>" );
            w.println( "  <thead class='table-light'><tr>"
                     + "<th>Type</th><th>ID</th><th>Name</th><th>Fields</th>"
                     + "</tr></thead><tbody>" );
            for ( final Resource r : unassigned ) {
                final SimResource sr = (SimResource)r;
                w.println( "  <tr>" );
                w.println( "    <td><code>" + h( sr.getType() ) + "</code></td>" );
                w.println( "    <td><code>" + h( sr.getId()   ) + "</code></td>" );
                w.println( "    <td>" + h( sr.getDisplayName() ) + "</td>" );
                w.println( "    <td>" );
                for ( final Map.Entry<String,Object> fe : sr.getFields().entrySet() ) {
                    w.println( "      <span class='badge bg-secondary me-1'>"
                             + h( fe.getKey() ) + ": <span class='fw-normal'>"
                             + h( String.valueOf( fe.getValue() ) ) + "</span></span>" );
                }
                w.println( "    </td>" );
                w.println( "  </tr>" );
            }
            w.println( "  </tbody></table>" );
            w.println( "  </div>" );
            w.println( "</div>" );
        }

        // Shown under the cards whenever no principal is resolved, including for an unknown id.
        if ( principal == null ) {
            w.println( "<p class='text-muted small'>"
                     + "<i class='bi bi-info-circle me-1'></i>"
                     + "Select a principal via <strong>As:</strong> to see available action buttons."
                     + "</p>" );
        }
    }

    // =========================================================================
    // Resources
    // =========================================================================

    private void renderResources( final PrintWriter w, final String as ) {
        // Reads the list once and uses it for both the table and the resource selector below.
        final List<Resource> resources = store.allDocuments();
        w.println( "<h5 class='mb-3'>Resources</h5>" );
        w.println( "<div class='table-responsive mb-4'>" );
        w.println( "<table class='table table-sm table-hover align-middle'>" );
        w.println( "<thead class='table-dark'><tr><th>Type</th><th>ID</th><th>Name</th><th>Fields</th></tr></thead><tbody>" );
        for ( final Resource o : resources ) {
            final SimResource r = (SimResource)o;
            w.println( "<tr>" );
            w.println( "  <td><code>" + h( r.getType() ) + "</code></td>" );
            w.println( "  <td><code>" + h( r.getId()   ) + "</code></td>" );
            w.println( "  <td>" + h( r.getDisplayName() ) + "</td>" );
            w.println( "  <td>" );
            for ( final Map.Entry<String,Object> fe : r.getFields().entrySet() ) {
                w.println( "    <span class='badge bg-secondary me-1'>"
                         + h( fe.getKey() ) + ": <span class='fw-normal'>"
                         + h( String.valueOf( fe.getValue() ) ) + "</span></span>" );
            }
            w.println( "  </td>" );
            w.println( "</tr>" );
        }
        w.println( "</tbody></table></div>" );

        w.println( "<div class='card' style='max-width:520px'>" );
        w.println( "  <div class='card-header fw-semibold'>Set Field</div>" );
        w.println( "  <div class='card-body'>" );
        w.println( "    <form method='post' action='/field/set' class='row g-2'>" );
        w.println( "      <div class='col-12'>" );
        w.println( "        <label class='form-label small mb-1'>Act as</label>" );
        // Unlike the top-bar selector, this list has no empty option. When as matches no
        // principal, the browser preselects the first one, so the form normally submits some
        // principal.
        w.println( "        <select name='as' class='form-select form-select-sm'>" );
        for ( final Principal p : store.allPrincipals() ) {
            final String pid = ((SimResource)p).getId();
            final boolean sel = pid.equals( as );
            w.println( "          <option value='" + h( pid ) + "'" + (sel ? " selected" : "") + ">"
                     + h( p.getDisplayName() ) + "</option>" );
        }
        w.println( "        </select>" );
        w.println( "      </div>" );
        w.println( "      <div class='col-12'>" );
        w.println( "        <label class='form-label small mb-1'>Resource</label>" );
        // The required attribute is only a browser check. dispatch still rejects unknown ids
        // through requireResource.
        w.println( "        <select name='resourceId' class='form-select form-select-sm' required>" );
        for ( final Resource o : resources ) {
            final SimResource r = (SimResource)o;
            w.println( "          <option value='" + h( r.getId() ) + "'>"
                     + h( r.getDisplayName() ) + " (" + h( r.getType() ) + ")</option>" );
        }
        w.println( "        </select>" );
        w.println( "      </div>" );
        // Field and value are free text, trimmed by p on the server; the value is passed to
        // changeField as a string.
        w.println( "      <div class='col-6'><label class='form-label small mb-1'>Field</label>"
                 + "<input name='field' class='form-control form-control-sm' placeholder='e.g. Status' required></div>" );
        w.println( "      <div class='col-6'><label class='form-label small mb-1'>Value</label>"
                 + "<input name='value' class='form-control form-control-sm' placeholder='new value' required></div>" );
        w.println( "      <div class='col-12'><button class='btn btn-primary btn-sm'>Set Field</button></div>" );
        w.println( "    </form>" );
        w.println( "  </div>" );
        w.println( "</div>" );
    }

    // =========================================================================
    // Todo
    // =========================================================================

    private void renderTodo( final PrintWriter w, final String as ) {
        w.println( "<h5 class='mb-3'>Todo</h5>" );
        // This page needs a principal. An empty or missing as shows this hint instead of the list.
        if ( as == null || as.isEmpty() ) {
            w.println( "<div class='alert alert-info'>"
                     + "Select a principal using the <strong>As:</strong> selector in the top bar."
                     + "</div>" );
            return;
        }
        final Principal principal = store.getPrincipal( as );
        // An id that is not in the store gets its own message, with the id escaped.
        if ( principal == null ) {
            w.println( "<div class='alert alert-danger'>Unknown principal: " + h( as ) + "</div>" );
            return;
        }
        w.println( "<p class='text-muted mb-3'>"
                 + "Actions available to <strong>" + h( principal.getDisplayName() ) + "</strong>:"
                 + "</p>" );

        final Map<Resource,List<AvailableDecision>> byResource = engine.todoFor( principal );

        // When there is nothing to do, a single notice replaces all cards.
        if ( byResource.isEmpty() ) {
            w.println( "<div class='alert alert-secondary'>No pending actions for "
                     + h( principal.getDisplayName() ) + ".</div>" );
            return;
        }
        for ( final Map.Entry<Resource,List<AvailableDecision>> entry : byResource.entrySet() ) {
            final SimResource r = (SimResource)entry.getKey();
            w.println( "<div class='card mb-3' style='max-width:600px'>" );
            w.println( "  <div class='card-header d-flex justify-content-between align-items-center'>" );
            w.println( "    <span><code class='text-secondary me-1'>" + h( r.getType() ) + "</code>"
                     + h( r.getDisplayName() ) + "</span>" );
            w.println( "    <small class='text-muted'>" + h( r.getId() ) + "</small>" );
            w.println( "  </div>" );
            w.println( "  <div class='card-body py-2'>" );
            // One button per decision, each posting the same fields as the status dashboard's
            // buttons.
            for ( final AvailableDecision d : entry.getValue() ) {
                w.println( "    <form method='post' action='/action/run' class='d-inline me-1 mb-1'>" );
                w.println( "      <input type='hidden' name='as' value='" + h( as ) + "'>" );
                w.println( "      <input type='hidden' name='actionId' value='" + h( d.pipeline.getId() ) + "'>" );
                w.println( "      <input type='hidden' name='resourceId' value='" + h( r.getId() ) + "'>" );
                // The tooltip names both the state and the circle behind the decision. A resource
                // can have buttons from several states here.
                w.println( "      <button class='btn btn-sm btn-outline-primary' "
                         + "title='state: " + h( d.state.getId() ) + " · circle: " + h( d.binding.circleId ) + "'>"
                         + "<i class='bi bi-play-fill me-1'></i>"
                         + h( d.pipeline.getId() ) + "</button>" );
                w.println( "    </form>" );
            }
            w.println( "  </div>" );
            w.println( "</div>" );
        }
    }

    // =========================================================================
    // Triggers
    // =========================================================================

    private void renderTriggers( final PrintWriter w, final String as ) {
        final List<ViaTrigger> triggers = engine.getModel().getTriggers();
        w.println( "<h5 class='mb-3'>Triggers</h5>" );
        w.println( "<div class='table-responsive'>" );
        w.println( "<table class='table table-sm table-hover align-middle'>" );
        w.println( "<thead class='table-dark'><tr>"
                 + "<th>ID</th><th>Kind</th><th>Action</th><th>Run-As</th><th></th>"
                 + "</tr></thead><tbody>" );
        for ( final ViaTrigger t : triggers ) {
            // kindColor may return more than one class; the "bg-" prefix applies only to the first
            // of them.
            final String color = kindColor( t.kind );
            // Makes the kind label readable: ON_API_CALL becomes "on-api-call".
            final String kindBadge = "<span class='badge bg-" + color + "'>"
                + t.kind.name().toLowerCase().replace( '_', '-' ) + "</span>";
            w.println( "<tr>" );
            w.println( "  <td><code>" + h( t.getId() ) + "</code></td>" );
            w.println( "  <td>" + kindBadge + "</td>" );
            w.println( "  <td><code>" + h( t.pipelineId ) + "</code></td>" );
            // A trigger with no runAs is labelled "caller".
            w.println( "  <td>" + ( t.runAs != null
                ? "<code>" + h( t.runAs ) + "</code>"
                : "<span class='text-muted'>caller</span>" ) + "</td>" );
            w.println( "  <td>" );
            // Field-change triggers get no Fire button here.
            if ( t.kind == ViaTrigger.Kind.ON_FIELD_CHANGE ) {
                w.println( "    <span class='text-muted small fst-italic'>auto on field change</span>" );
            } else {
                w.println( "    <form method='post' action='/trigger/fire' "
                         + "class='d-flex align-items-center gap-1'>" );
                // coalesce turns a null as into "", matching what p produces on the POST side.
                w.println( "      <input type='hidden' name='as' value='" + h( coalesce( as, "" ) ) + "'>" );
                w.println( "      <input type='hidden' name='triggerId' value='" + h( t.getId() ) + "'>" );
                // Only API-call triggers take a resource id. Other kinds submit no resourceId, so
                // dispatch passes null to fireTrigger.
                if ( t.kind == ViaTrigger.Kind.ON_API_CALL ) {
                    w.println( "      <input name='resourceId' class='form-control form-control-sm' "
                             + "placeholder='resource id' style='width:130px'>" );
                }
                w.println( "      <button class='btn btn-sm btn-warning'>"
                         + "<i class='bi bi-lightning-fill me-1'></i>Fire</button>" );
                w.println( "    </form>" );
            }
            w.println( "  </td>" );
            w.println( "</tr>" );
        }
        w.println( "</tbody></table></div>" );

        // The explanatory note is shown only when at least one field-change trigger exists.
        final boolean hasFC = triggers.stream()
            .anyMatch( t -> t.kind == ViaTrigger.Kind.ON_FIELD_CHANGE );
        if ( hasFC )
            w.println( "<p class='text-muted small mt-2'>"
                     + "<i class='bi bi-info-circle me-1'></i>"
                     + "Field-change triggers fire automatically when you set a field in the Resources section."
                     + "</p>" );
    }

    private static String kindColor( final ViaTrigger.Kind kind ) {
        // TIMED, ON_FILE_CHANGE and ON_API_CALL get their own colors; every other kind, including
        // ON_FIELD_CHANGE, gets "success". "info text-dark" produces "bg-info text-dark", which
        // adds dark text to that badge.
        switch ( kind ) {
            case TIMED:          return "primary";
            case ON_FILE_CHANGE: return "secondary";
            case ON_API_CALL:    return "info text-dark";
            default:             return "success";
        }
    }

    // =========================================================================
    // Log
    // =========================================================================

    private void renderLog( final PrintWriter w, final String as ) {
        // Reads the shared log at render time; entries added by the scheduler between requests
        // appear on the next load.
        final List<String> entries = log.getEntries();
        w.println( "<div class='d-flex align-items-center mb-3 gap-2'>" );
        w.println( "  <h5 class='mb-0'>Execution Log</h5>" );
        w.println( "  <span class='badge bg-secondary'>" + entries.size()
                 + " entr" + (entries.size() == 1 ? "y" : "ies") + "</span>" );
        // The clear form carries the principal so the redirect after /log/clear keeps it.
        w.println( "  <form method='post' action='/log/clear' class='ms-auto'>" );
        w.println( "    <input type='hidden' name='as' value='" + h( coalesce( as, "" ) ) + "'>" );
        w.println( "    <button class='btn btn-outline-danger btn-sm'>Clear Log</button>" );
        w.println( "  </form>" );
        w.println( "</div>" );
        if ( entries.isEmpty() ) {
            w.println( "<p class='text-muted'>No entries yet. Run an action or fire a trigger.</p>" );
        } else {
            // A pre block keeps each entry's spacing; each entry is escaped and ends with a line
            // break.
            w.println( "<pre class='via-log p-3 rounded'>" );
            for ( final String entry : entries ) {
                w.print( h( entry ) );
                w.println();
            }
            w.println( "</pre>" );
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static String h( final String s ) {
        // Null becomes "". "&" is replaced first so the entities added afterwards are not escaped
        // again; for example, "a<b" gives "a&lt;b". Both quote kinds are replaced, so values can
        // sit inside the single-quoted attributes this class writes without ending them.
        if ( s == null ) return "";
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
                .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
    }

    private static String coalesce( final String s, final String fallback ) {
        // Treats "" the same as null: coalesce("", "home") and coalesce(null, "home") both return
        // "home".
        return ( s != null && !s.isEmpty() ) ? s : fallback;
    }

    private static String p( final HttpServletRequest req, final String name ) {
        // A missing parameter becomes "", and surrounding whitespace is trimmed, so " alice " and
        // "alice" select the same principal.
        final String v = req.getParameter( name );
        return v != null ? v.trim() : "";
    }

    private static String urlEncode( final String s ) {
        try {
            // Encodes as form data, so spaces become "+" and ":" becomes "%3A".
            return URLEncoder.encode( s, "UTF-8" );
        } catch ( final IOException e ) {
            // The only checked exception here is UnsupportedEncodingException, a subclass of
            // IOException; UTF-8 is always supported, so this path returns the input unencoded.
            return s;
        }
    }

}
