/*
 * Stand-in for the Argus library (com.cyteto.argus), which is not available here: only the members
 * that via calls. Not the real library.
 */
package com.cyteto.argus.io;

import com.cyteto.argus.base.DeclarativeCircle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Reads declarations parsed from YAML. */
public class ArgusIO {

	private static final List<String> CIRCLE_KEYS = Arrays.asList( "circle", "description", "type", "link", "circles" );


	/** Reads one circle entry; unknown keys and a missing id are errors. */
	public static DeclarativeCircle parseCircle( Map<String, Object> map ) {
		String id = str( map, "circle" );
		if ( id == null ) {
			throw new IllegalArgumentException( "Circle without 'circle:' id key: " + map.keySet() );
		}
		for ( String key : map.keySet() ) {
			if ( !CIRCLE_KEYS.contains( key ) ) {
				throw new IllegalArgumentException( "Unknown key '" + key + "' in circle '" + id + "'. Known keys: " + CIRCLE_KEYS );
			}
		}
		List<String> circles = new ArrayList<>();
		Object listed = map.get( "circles" );
		if ( listed != null ) {
			if ( !( listed instanceof List ) ) {
				throw new IllegalArgumentException( "Circle '" + id + "': 'circles' must be a list" );
			}
			for ( Object circleId : (List<?>)listed ) {
				circles.add( String.valueOf( circleId ) );
			}
		}
		return new DeclarativeCircle( id, str( map, "description" ), str( map, "type" ), str( map, "link" ), circles );
	}


	private static String str( Map<String, Object> map, String key ) {
		Object value = map.get( key );
		return value == null ? null : String.valueOf( value );
	}

}
