/*
 * Runs a command-line loop over a rule model and a resource store, each loaded from a file, in
 * which the user can act as any stored principal. main loads both files and hands control to repl,
 * which splits each line on whitespace, dispatches it through execute to one handler, and then
 * prints only the log entries added since the last print. The constructor wires the engine to
 * store lookups, to a query filter over all documents, and to a runtime that writes into the same
 * log the loop reads. Commands that act on behalf of a user need a prior login, which sets the
 * shared current session.
 */
package com.cyteto.via.sim;

import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;
import com.cyteto.via.engine.AvailableDecision;
import com.cyteto.via.engine.ExecutionLog;
import com.cyteto.via.engine.ViaEngine;
import com.cyteto.via.io.ViaIO;
import com.cyteto.via.model.ViaModel;
import com.cyteto.via.model.ViaState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Interactive simulator: loads a .via model and a resources file and lets the
 * user explore the dashboards and driving functions from the command line —
 * pretending to be arbitrary principals.
 *
 * <p>Commands allow logging in as different users, running pipelines manually,
 * changing fields (which fires on-field-change triggers), and firing
 * timed/file/api triggers.
 */
public class ViaSimulator {


	private final ViaEngine engine;
	private final SimStore store;
	private final ExecutionLog log;

	/**
	 * Stays null until a successful login. While it is null, prompt shows "nobody" and
	 * requireSession rejects user-bound commands.
	 */
	private SimViaSession currentSession;
	/**
	 * Number of log entries already echoed. It lets printNewLogEntries show each entry once, and
	 * printFullLog moves it to the end.
	 */
	private int logPrinted = 0;


	/**
	 * The state-membership function scans every store document, casts it to SimResource and keeps
	 * those matching the state's query. The stub runtime and the engine share one log instance, so
	 * both write where the loop reads.
	 */
	public ViaSimulator( ViaModel model, SimStore store ) {
		this.store = store;
		this.log = new ExecutionLog();
		this.engine = new ViaEngine(
			model,
			new SimDomainContext( store ),
			new SimTypeMatcher(),
			store::getPrincipal,
			SimViaSession::new,
			state -> store.allDocuments().stream()
				.filter( r -> SimQueryEvaluator.matches( (SimResource)r, state.getQuery() ) )
				.collect( Collectors.toList() ),
			store::findByTypeAndName,
			new StubRuntime( log ),
			log );
	}


	public static void main( String[] args ) throws IOException {
		// Exactly two arguments are required; any other count prints the usage line and exits with
		// status 1.
		if( args.length != 2 ) {
			System.out.println( "Usage: ViaSimulator <rules.via> <resources.yaml>" );
			System.exit( 1 );
		}
		ViaModel model = ViaIO.load( new File( args[ 0 ] ) );
		SimStore store = SimStore.load( new File( args[ 1 ] ) );

		System.out.println( "via simulator — " + args[ 0 ] + " + " + args[ 1 ]
			+ " (today: " + store.getToday() + ")" );
		System.out.println( "Type 'help' for commands." );
		new ViaSimulator( model, store ).repl();
	}


	/** Reads commands from stdin until "quit" or end of input. */
	public void repl() throws IOException {
		BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );
		prompt();
		String line;
		// The loop ends at end of input, when readLine returns null, or on "quit" or "exit". A
		// blank line only re-prompts.
		while( (line = reader.readLine()) != null ) {
			line = line.trim();
			if( line.equals( "quit" ) || line.equals( "exit" ) ) break;
			if( !line.isEmpty() ) {
				try {
					// The line is trimmed and non-empty, so tokens[0] is always the command word,
					// and runs of spaces never produce empty tokens.
					execute( line.split( "\\s+" ) );
				}
				catch( Exception e ) {
					// A failed command reports only its message and the loop continues. New log
					// entries are still printed afterwards, so engine output written before the
					// failure is shown.
					System.out.println( "Error: " + e.getMessage() );
				}
				printNewLogEntries();
			}
			prompt();
		}
	}


	private void prompt() {
		String user = currentSession != null
			? currentSession.getPrincipal().getDisplayName() : "nobody";
		System.out.print( user + "> " );
		System.out.flush();
	}


	/**
	 * Arguments are resolved before the handler is called. A missing argument or an unknown
	 * resource id therefore throws before the engine is touched.
	 */
	private void execute( String[] tokens ) throws Exception {
		switch( tokens[ 0 ] ) {
			case "help":
				help();
				break;
			case "resources":
				resources();
				break;
			case "principals":
				principals();
				break;
			case "system":
				systemDashboard();
				break;
			case "login":
				login( arg( tokens, 1, "principal id" ) );
				break;
			case "todo":
				todoDashboard();
				break;
			case "decisions":
				decisionDashboard( resource( arg( tokens, 1, "resource id" ) ) );
				break;
			case "run":
				run( arg( tokens, 1, "pipeline id" ), resource( arg( tokens, 2, "resource id" ) ) );
				break;
			case "set":
				set( tokens );
				break;
			case "trigger":
				trigger( tokens );
				break;
			case "show":
				show( resource( arg( tokens, 1, "resource id" ) ) );
				break;
			case "log":
				printFullLog();
				break;
			default:
				System.out.println( "Unknown command '" + tokens[ 0 ] + "' — type 'help'" );
		}
	}


	private void help() {
		System.out.println( "Commands:" );
		System.out.println( "  resources                    list all resources and their fields" );
		System.out.println( "  principals                   list all principals" );
		System.out.println( "  system                       system dashboard: states and matching resources" );
		System.out.println( "  login <principal>            switch the current user" );
		System.out.println( "  todo                         todo dashboard: open decisions of the current user" );
		System.out.println( "  decisions <resource>         decision dashboard: available decisions on a resource" );
		System.out.println( "  run <pipeline> <resource>    run a pipeline manually (make a decision)" );
		System.out.println( "  set <resource> <field> <value>  change a field (fires on-field-change triggers)" );
		System.out.println( "  trigger <trigger> [resource] fire a timed/file/api trigger" );
		System.out.println( "  show <resource>              show one resource" );
		System.out.println( "  log                          show the full execution log" );
		System.out.println( "  quit                         exit" );
	}


	private void resources() {
		for( Resource r : store.allDocuments() ) {
			show( r );
		}
	}


	private void principals() {
		for( Principal p : store.allPrincipals() ) {
			// Each principal is cast to SimResource so that its id and raw fields can be printed.
			System.out.println( "  " + ((SimResource)p).getId() + " — " + p.getDisplayName()
				+ " " + ((SimResource)p).getFields() );
		}
	}


	private void show( Resource r ) {
		SimResource sr = (SimResource)r;
		System.out.println( "  " + sr.getId() + " (" + sr.getType() + ") — " + sr.getDisplayName() );
		for( Map.Entry<String,Object> e : sr.getFields().entrySet() ) {
			System.out.println( "      " + e.getKey() + ": " + e.getValue() );
		}
	}


	/**
	 * Lists every state in the model with its members, which are computed fresh from the engine on
	 * each call.
	 */
	private void systemDashboard() {
		for( ViaState state : engine.getModel().getStates() ) {
			List<Resource> members = engine.membersOf( state );
			System.out.println( "  " + state.getId()
				+ (state.getDescription() != null ? " — " + state.getDescription() : "") );
			if( members.isEmpty() ) {
				System.out.println( "      (no resources)" );
			}
			for( Resource r : members ) {
				System.out.println( "      " + r.getDisplayName() );
			}
		}
	}


	private void todoDashboard() {
		Map<Resource,List<AvailableDecision>> todo =
			engine.todoFor( requireSession().getPrincipal() );
		if( todo.isEmpty() ) {
			System.out.println( "  nothing to do" );
			return;
		}
		for( Map.Entry<Resource,List<AvailableDecision>> e : todo.entrySet() ) {
			System.out.println( "  " + e.getKey().getDisplayName() );
			for( AvailableDecision d : e.getValue() ) {
				System.out.println( "      [" + d.getCaption() + "] → "
					+ d.pipeline.getId()
					+ (d.pipeline.getDescription() != null ? " — " + d.pipeline.getDescription() : "")
					+ "  (state " + d.state.getId() + ")" );
			}
		}
	}


	private void decisionDashboard( Resource resource ) {
		List<AvailableDecision> decisions =
			engine.availableDecisions( requireSession().getPrincipal(), resource );
		if( decisions.isEmpty() ) {
			// currentSession cannot be null here, because requireSession has already succeeded
			// above.
			System.out.println( "  no decisions available for " + currentSession.getPrincipal().getDisplayName()
				+ " on " + resource.getDisplayName() );
			return;
		}
		for( AvailableDecision d : decisions ) {
			System.out.println( "  [" + d.getCaption() + "] → " + d.pipeline.getId()
				+ (d.pipeline.getDescription() != null ? " — " + d.pipeline.getDescription() : "") );
		}
	}


	private void login( String principalId ) {
		Principal principal = store.getPrincipal( principalId );
		if( principal == null ) {
			throw new IllegalArgumentException( "Unknown principal '" + principalId + "'" );
		}
		currentSession = new SimViaSession( principal );
		System.out.println( "  logged in as " + principal.getDisplayName() );
	}


	private void run( String pipelineId, Resource resource ) {
		SimViaSession session = requireSession();
		engine.runManual( session, pipelineId, resource );
	}


	/**
	 * The value is every token from index 3 on, joined with single spaces. For example, "set r1
	 * note hello   world" stores "hello world". The resource and field are resolved before the
	 * session check, so an unknown resource is reported first.
	 */
	private void set( String[] tokens ) throws Exception {
		Resource resource = resource( arg( tokens, 1, "resource id" ) );
		String field = arg( tokens, 2, "field name" );
		StringBuilder value = new StringBuilder();
		for( int i = 3; i < tokens.length; i++ ) {
			if( value.length() > 0 ) value.append( " " );
			value.append( tokens[ i ] );
		}
		if( value.length() == 0 ) {
			throw new IllegalArgumentException( "Missing value" );
		}
		SimViaSession session = requireSession();
		engine.changeField( session, resource, field, value.toString() );
	}


	private void trigger( String[] tokens ) {
		String triggerId = arg( tokens, 1, "trigger id" );
		// The resource is looked up only when exactly one is given. "trigger t1 r1" resolves r1,
		// while "trigger t1" fires with a null resource.
		Resource resource = tokens.length > 3 ? null
			: (tokens.length == 3 ? resource( tokens[ 2 ] ) : null);
		// The trigger id is checked against the model before firing, so an unknown id gives a
		// clear message. Firing needs no login.
		if( engine.getModel().getTrigger( triggerId ) == null ) {
			throw new IllegalArgumentException( "Unknown trigger '" + triggerId + "'" );
		}
		engine.fireTrigger( triggerId, resource );
	}


	/**
	 * Prints from the saved position to the current end of the log. For example, with logPrinted 3
	 * and 5 entries, it prints entries 3 and 4 and stores 5.
	 */
	private void printNewLogEntries() {
		List<String> entries = log.getEntries();
		for( int i = logPrinted; i < entries.size(); i++ ) {
			System.out.println( "  " + entries.get( i ) );
		}
		logPrinted = entries.size();
	}


	private void printFullLog() {
		for( String entry : log.getEntries() ) {
			System.out.println( "  " + entry );
		}
		// Marks everything as shown, so the printNewLogEntries call that follows in repl repeats
		// nothing.
		logPrinted = log.getEntries().size();
	}


	/**
	 * Returns the logged-in session, or throws IllegalArgumentException, which repl prints as the
	 * error message.
	 */
	private SimViaSession requireSession() {
		if( currentSession == null ) {
			throw new IllegalArgumentException( "Nobody is logged in — use: login <principal>" );
		}
		return currentSession;
	}


	/**
	 * Looks an id up in the store and throws IllegalArgumentException naming the id when no
	 * resource has it.
	 */
	private Resource resource( String id ) {
		SimResource r = store.get( id );
		if( r == null ) {
			throw new IllegalArgumentException( "Unknown resource '" + id + "'" );
		}
		return r;
	}


	/**
	 * Index is zero-based over all tokens, command included. For example, arg(tokens, 2, "field
	 * name") on "set r1" throws "Missing argument: field name".
	 */
	private static String arg( String[] tokens, int index, String what ) {
		if( index >= tokens.length ) {
			throw new IllegalArgumentException( "Missing argument: " + what );
		}
		return tokens[ index ];
	}


}
