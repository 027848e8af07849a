/*
 * Turns placeholder strings into values by walking a dotted path from a context root, through
 * domain links, to a field. resolve chooses between exact-reference mode and interpolation mode,
 * and both end in resolvePath, which gets its starting resource from resolveContext. asString
 * renders resources by display name for text output. Every failure surfaces as
 * IllegalArgumentException, which the engine counts as a failed operation.
 */
package com.cyteto.via.engine;

import com.cyteto.argus.Resource;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves via placeholder expressions against an {@link ExecutionContext}.
 * <p>
 * A placeholder is either an exact reference ("$resource.customer"),
 * resolving to the value at the end of the path, or an interpolation
 * ("${...}") inside a larger string, resolving to each segment's string form.
 * A path consists of: a context root ($resource, $principal, or a named
 * context), then intermediate link names, and finally the target field or
 * link name. For link steps the first linked resource is used.
 */
public class Placeholders {

	/**
	 * The group is the text between "${" and the first "}". Because it needs at least one
	 * character, "${}" never matches and stays literal.
	 */
	private static final Pattern INTERPOLATION = Pattern.compile( "\\$\\{([^}]+)}" );


	/**
	 * Resolves a value: for strings it either resolves an exact placeholder or
	 * interpolates embedded ones; other values pass through unchanged.
	 */
	public static Object resolve( Object value, ExecutionContext ctx ) {
		if ( !( value instanceof String ) ) {
			return value;
		}
		String s = (String)value;
		// Exact mode needs a leading "$" that is not "${" and no embedded "${...}". So
		// "$resource.customer" returns the raw field object. "$x ${y}" goes to interpolate
		// instead, which leaves the plain "$x" as text.
		if ( s.startsWith( "$" ) && !s.startsWith( "${" ) && !INTERPOLATION.matcher( s ).find() ) {
			return resolvePath( s.substring( 1 ), ctx );
		}
		return interpolate( s, ctx );
	}


	/**
	 * Resolves a value and returns its string form (for message/subject/to
	 * fields, where values must be strings).
	 */
	public static String resolveToString( String s, ExecutionContext ctx ) {
		if ( s == null ) {
			return null;
		}
		return asString( resolve( s, ctx ) );
	}


	public static String interpolate( String s, ExecutionContext ctx ) {
		Matcher m = INTERPOLATION.matcher( s );
		StringBuffer sb = new StringBuffer();
		while ( m.find() ) {
			Object value = resolvePath( m.group( 1 ), ctx );
			// quoteReplacement stops "$" and "\" in resolved values from being read as group
			// references.
			m.appendReplacement( sb, Matcher.quoteReplacement( asString( value ) ) );
		}
		m.appendTail( sb );
		return sb.toString();
	}


	public static Object resolvePath( String path, ExecutionContext ctx ) {
		String[] parts = path.split( "\\." );
		String root = parts[ 0 ];

		// "error" is checked before any context root, so a named context called "error" is never
		// reached.
		if ( root.equals( "error" ) ) {
			if ( parts.length == 2 && parts[ 1 ].equals( "message" ) ) {
				if ( ctx.errorMessage == null ) {
					throw new IllegalArgumentException( "$error.message is only available inside on-error operations" );
				}
				return ctx.errorMessage;
			}
			throw new IllegalArgumentException( "Unknown error reference '$" + path + "' — use $error.message" );
		}

		Resource current = resolveContext( root, ctx );

		// A bare root such as "$principal" yields the display name, not the resource.
		if ( parts.length == 1 ) {
			return current.getDisplayName();
		}

		// Every part between the root and the last is a link name, and only the first linked
		// resource is followed. For example, "resource.customer.owner.email" follows customer,
		// then owner, then reads email.
		for ( int i = 1; i < parts.length - 1; i++ ) {
			List<Resource> links = ctx.domain.resolveLinks( current, parts[ i ] );
			if ( links.isEmpty() ) {
				throw new IllegalArgumentException( "Cannot resolve '$" + path + "': no link '" + parts[ i ] + "' on " + current.getAddress() );
			}
			current = links.get( 0 );
		}

		String target = parts[ parts.length - 1 ];
		// A non-null field wins over a link of the same name. A field that holds null falls
		// through to the link lookup.
		Object field = ctx.domain.getField( current, target );
		if ( field != null ) {
			return field;
		}
		List<Resource> links = ctx.domain.resolveLinks( current, target );
		if ( !links.isEmpty() ) {
			return links.get( 0 ).getDisplayName();
		}
		throw new IllegalArgumentException( "Cannot resolve '$" + path + "': no field or link '" + target + "' on " + current.getAddress() );
	}


	private static Resource resolveContext( String name, ExecutionContext ctx ) {
		switch ( name ) {
			case "resource":
				if ( ctx.resource == null ) {
					throw new IllegalArgumentException( "$resource is not available — action has no resource" );
				}
				return ctx.resource;
			case "principal":
				return ctx.getPrincipal();
			default:
				Resource named = ctx.domain.getNamedContext( name );
				if ( named == null ) {
					throw new IllegalArgumentException( "Unknown placeholder context '$" + name + "'" );
				}
				return named;
		}
	}


	private static String asString( Object value ) {
		if ( value instanceof Resource ) {
			return ( (Resource)value ).getDisplayName();
		}
		return String.valueOf( value );
	}

}
