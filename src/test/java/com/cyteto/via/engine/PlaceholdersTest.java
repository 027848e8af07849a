/*
 * Exercises Placeholders.resolve against a simulated store that holds one principal and two linked
 * resources. It covers whole-string references, ${...} interpolation inside text, following links
 * across resources, and the IllegalArgumentException messages for references that cannot be
 * resolved.
 */
package com.cyteto.via.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.via.sim.SimDomainContext;
import com.cyteto.via.sim.SimStore;
import com.cyteto.via.sim.SimViaSession;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class PlaceholdersTest {

	/**
	 * The order o1 links to the customer acme through its customer field, which holds acme's id.
	 * Its empty list field is there for the failing link case below.
	 */
	private final SimStore store = SimStore.load( new StringReader( String.join( "\n",
		"today: 2026-12-18",
		"principals: [ { id: ann, name: Ann } ]",
		"resources:",
		"  - { id: acme, type: Customer, name: ACME, fields: { email: a@acme.example } }",
		"  - { id: o1, type: Order, fields: { amount: 250, customer: acme, empty: [] } }" ) ) );

	/**
	 * Every case resolves as ann, with o1 as the current resource.
	 */
	private final ExecutionContext ctx = new ExecutionContext(
		new SimViaSession( store.getPrincipal( "ann" ) ), store.get( "o1" ), new SimDomainContext( store ) );


	@Test
	void resolvesExactReferencesAndInterpolations() {
		// A string that is nothing but a reference returns the raw field value, here the integer
		// 250 rather than the text "250".
		assertEquals( 250, Placeholders.resolve( "$resource.amount", ctx ) );
		assertEquals( "250 by Ann", Placeholders.resolve( "${resource.amount} by ${principal}", ctx ) );
		// Inside a mixed string, only the ${...} form is substituted, and a bare $x is left as
		// literal text.
		assertEquals( "$x 250", Placeholders.resolve( "$x ${resource.amount}", ctx ) );
		// Resolving the path: customer gives the id acme, which is followed as a link to the
		// customer resource, whose email field is then read.
		assertEquals( "a@acme.example", Placeholders.resolve( "$resource.customer.email", ctx ) );
		assertEquals( "2026-12-18", Placeholders.resolve( "$System.Today", ctx ) );
		// The bare resource reference renders as type/id.
		assertEquals( "Order/o1", Placeholders.resolve( "$resource", ctx ) );
		// Values that are not strings are returned unchanged.
		assertEquals( 7, Placeholders.resolve( 7, ctx ) );
	}


	@Test
	void refusesWhatItCannotResolve() {
		// Each row pairs an input with a fragment that the exception message must contain.
		for ( String[] c : new String[][] {
				{ "$nowhere.x", "Unknown placeholder context '$nowhere'" },
				{ "$error.message", "only available inside on-error operations" },
				{ "$error.code", "Unknown error reference '$error.code'" },
				{ "$resource.empty.email", "no link 'empty' on Order/o1" },
				{ "${resource.colour}", "no field or link 'colour' on Order/o1" } } ) {
			IllegalArgumentException e = assertThrows( IllegalArgumentException.class, () -> Placeholders.resolve( c[ 0 ], ctx ) );
			assertTrue( e.getMessage().contains( c[ 1 ] ), e.getMessage() );
		}
		// Once the context carries an error message, the reference that was refused above
		// resolves.
		ctx.errorMessage = "boom";
		assertEquals( "failed: boom", Placeholders.resolve( "failed: ${error.message}", ctx ) );
		// With a null resource, any resource reference is refused.
		ExecutionContext noResource = new ExecutionContext( ctx.session, null, ctx.domain );
		assertThrows( IllegalArgumentException.class, () -> Placeholders.resolve( "$resource.amount", noResource ) );
	}

}
