package com.cyteto.via.ui;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Local web UI for the via engine, served by an embedded Tomcat.
 *
 *   args[0]  – path to .via rules file
 *   args[1]  – path to resources file
 *   args[2]  – port (optional, default 8080)
 */
public class ViaUiServer {

	public static void main( String[] args ) throws Exception {
		if( args.length < 2 ) {
			System.err.println(
				"Usage: ViaUiServer <file.via> <resources.yaml> [port]" );
			System.exit( 1 );
		}

		File viaFile = new File( args[ 0 ] );
		File resourcesFile = new File( args[ 1 ] );
		// A non-numeric port throws NumberFormatException before anything starts.
		int port = args.length > 2 ? Integer.parseInt( args[ 2 ] ) : 8080;

		ViaUiServlet servlet = new ViaUiServlet( viaFile, resourcesFile );

		Tomcat tomcat = new Tomcat();
		tomcat.setPort( port );
		tomcat.setBaseDir( "target/tomcat" );
		// Touching the connector makes Tomcat create its default HTTP connector on the configured
		// port; without it nothing listens.
		tomcat.getConnector();

		Context ctx = tomcat.addContext( "", new File( System.getProperty( "java.io.tmpdir" ) ).getAbsolutePath() );
		Tomcat.addServlet( ctx, "via", servlet );
		// Maps every path to the one servlet, so it handles all requests itself.
		ctx.addServletMappingDecoded( "/*", "via" );

		tomcat.start();

		System.out.println( "via UI      →  http://localhost:" + port + "/" );
		System.out.println( "Rules       →  " + viaFile.getAbsolutePath() );
		System.out.println( "Resources   →  " + resourcesFile.getAbsolutePath() );

		// Blocks the main thread until the server shuts down; otherwise main would return right
		// after start.
		tomcat.getServer().await();
	}

}
