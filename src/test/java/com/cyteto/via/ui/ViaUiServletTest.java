/*
 * Starts an embedded Tomcat that serves ViaUiServlet on a copy of the example and checks it over
 * HTTP. The checks cover the page for each section, form posts that redirect with an ok or error
 * parameter, inboxes kept per principal, static assets, and the scheduler firing a timed trigger
 * on its own. One server and its store are shared by all tests in the class, so changes made by
 * one test stay visible to the others.
 */
package com.cyteto.via.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViaUiServletTest {

    /**
     * The default HttpClient does not follow redirects, so post sees the 302 response and its
     * Location header.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Tomcat tomcat;
    private static String base;

    /** Serves the example, its timed trigger set to fire every second, as ViaUiServer does, on a free local port. */
    @BeforeAll
    static void start( @TempDir final Path dir ) throws Exception {
        // The timed trigger is rewritten to a six-field expression with '?' that fires every
        // second, which the scheduler passes through unchanged.
        final Path via = dir.resolve( "orders.via" );
        Files.writeString( via, Files.readString( Path.of( "examples/orders.via" ) )
            .replace( "cron: 0 6 * * *", "cron: \"* * * * * ?\"" ) );
        tomcat = new Tomcat();
        tomcat.setBaseDir( dir.toString() );
        // Port 0 lets the system pick a free port, and the real port is read back after start.
        tomcat.setPort( 0 );
        // The connector listens on the loopback address only.
        tomcat.getConnector().setProperty( "address", "127.0.0.1" );
        final Context ctx = tomcat.addContext( "", dir.toString() );
        Tomcat.addServlet( ctx, "via", new ViaUiServlet( via.toFile(), new File( "examples/orders.yaml" ) ) );
        // Every path, including the stylesheet and the logo, is handled by the one servlet.
        ctx.addServletMappingDecoded( "/*", "via" );
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static HttpResponse<String> get( final String path ) throws Exception {
        return client.send( HttpRequest.newBuilder( URI.create( base + path ) ).build(),
            HttpResponse.BodyHandlers.ofString() );
    }

    private static String page( final String path ) throws Exception {
        final HttpResponse<String> response = get( path );
        // Any status other than 200 fails the test here, so callers only look at the body.
        assertEquals( 200, response.statusCode() );
        return response.body();
    }

    /** Posts the form and returns where the answer redirects to. */
    private static String post( final String path, final String form ) throws Exception {
        final HttpResponse<String> response = client.send( HttpRequest.newBuilder( URI.create( base + path ) )
                .header( "Content-Type", "application/x-www-form-urlencoded" )
                .POST( HttpRequest.BodyPublishers.ofString( form ) ).build(),
            HttpResponse.BodyHandlers.ofString() );
        // Every form post must answer with a 302 redirect. An empty string stands for a missing
        // Location header.
        assertEquals( 302, response.statusCode() );
        return response.headers().firstValue( "Location" ).orElse( "" );
    }

    @Test
    void rendersEverySection() throws Exception {
        // The as parameter chooses the principal for each request, and the section parameter
        // chooses the page.
        assertTrue( page( "/?as=bob" ).contains( "<i class='bi bi-inbox me-1'></i>Inbox" ) );
        assertTrue( page( "/?section=status&as=bob" ).contains( "<span class='fw-semibold me-1'>new-orders</span>" ) );
        assertTrue( page( "/?section=resources" ).contains( "<td><code>o1</code></td>" ) );
        assertTrue( page( "/?section=todo&as=bob" ).contains( "Actions available to <strong>Bob</strong>" ) );
        assertTrue( page( "/?section=triggers" ).contains( "<input type='hidden' name='triggerId' value='ship-all'>" ) );
        assertTrue( page( "/?section=log" ).contains( "<h5 class='mb-0'>Execution Log</h5>" ) );
    }

    @Test
    void postsChangeResourcesInboxesAndLog() throws Exception {
        // The redirect carries the section, the principal, and a form-encoded success message.
        assertEquals( "/?section=todo&as=bob&ok=Ran+approve+on+Order+1001",
            post( "/action/run", "as=bob&actionId=approve&resourceId=o1" ) );
        assertTrue( page( "/?section=resources" ).contains( "ApprovedBy: <span class='fw-normal'>Bob</span>" ) );

        // the approval fires on-approved, whose message reaches the clerks
        String home = page( "/?as=alice" );
        // The badge counts Alice's unread messages, and the approval produced exactly one.
        assertTrue( home.contains( "<span class='badge bg-danger'>1 new</span>" ), home );
        assertTrue( home.contains( "Order 1001 for orders@acme.example is ready to ship" ), home );
        // Marking the inbox as read removes the badge but keeps the message listed.
        assertEquals( "/?as=alice", post( "/inbox/read", "as=alice" ) );
        home = page( "/?as=alice" );
        assertFalse( home.contains( " new</span>" ), home );
        assertTrue( home.contains( "ready to ship" ), home );
        // Alice reading her inbox leaves Carol's copy unread
        assertTrue( page( "/?as=carol" ).contains( "<span class='badge bg-danger'>1 new</span>" ) );
        // Clearing the inbox removes Alice's messages.
        post( "/inbox/clear", "as=alice" );
        assertTrue( page( "/?as=alice" ).contains( "No messages." ) );

        assertEquals( "/?section=resources&as=alice&ok=Set+Priority+on+Order+1002",
            post( "/field/set", "as=alice&resourceId=o2&field=Priority&value=high" ) );
        // An empty resourceId lets the trigger use the resources it selects itself. Trigger pages
        // carry no principal.
        assertEquals( "/?section=triggers&ok=Fired+trigger+ship-all", post( "/trigger/fire", "triggerId=ship-all&resourceId=" ) );
        final String resources = page( "/?section=resources" );
        assertTrue( resources.contains( "Priority: <span class='fw-normal'>high</span>" ) );
        // o1 was approved above and no longer shows Status approved after ship-all has run.
        assertFalse( resources.contains( "Status: <span class='fw-normal'>approved</span>" ), resources );

        final String failed = post( "/action/run", "as=bob&actionId=withdraw&resourceId=o1" );
        // The refusal comes back as an error parameter, with the apostrophes encoded as %27.
        assertTrue( failed.startsWith( "/?section=todo&as=bob&error=Pipeline+%27withdraw%27+is+not+available" ), failed );

        // Clearing the log removes the entry of Bob's manual run from the log page.
        assertEquals( "/?section=log", post( "/log/clear", "" ) );
        assertFalse( page( "/?section=log" ).contains( "[manual Bob]" ) );
    }

    @Test
    void servesStylesheetAndLogo() throws Exception {
        final HttpResponse<String> css = get( "/css/via-ui.css" );
        assertEquals( 200, css.statusCode() );
        // Each asset is served with the content type that matches its extension.
        assertEquals( "text/css", css.headers().firstValue( "Content-Type" ).orElse( "" ) );
        final HttpResponse<String> logo = get( "/images/via-logo.png" );
        assertEquals( 200, logo.statusCode() );
        assertEquals( "image/png", logo.headers().firstValue( "Content-Type" ).orElse( "" ) );
    }

    @Test
    void firesTimedTriggersByItself() throws Exception {
        // The scheduler fires on its own thread, so the log page is polled every 200 ms for up to
        // 10 s until the timed trigger's line appears.
        final long until = System.currentTimeMillis() + 10_000;
        while ( !page( "/?section=log" ).contains( "[trigger nightly-report] daily-report on Daily report" ) ) {
            assertTrue( System.currentTimeMillis() < until, "the timed trigger did not fire within 10 s" );
            Thread.sleep( 200 );
        }
    }

}
