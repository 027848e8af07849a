/*
 * Stand-in for the Argus library (com.cyteto.argus), which is not available here: only the members
 * that via calls. Not the real library.
 */
package com.cyteto.argus.base;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;
import com.cyteto.argus.TypeMatcher;

import java.util.List;
import java.util.function.Function;

/**
 * A circle declared in a file: the principals of a type, the principals a resource links to under
 * a field, and the members of other circles.
 */
public class DeclarativeCircle {

	private final String id;
	private final String description;
	private final String type;
	private final String link;
	private final List<String> circles;
	private TypeMatcher typeMatcher;
	private Function<String, DeclarativeCircle> resolver;


	public DeclarativeCircle( String id, String description, String type, String link, List<String> circles ) {
		this.id = id;
		this.description = description;
		this.type = type;
		this.link = link;
		this.circles = circles;
	}


	public String getId() {
		return id;
	}


	public String getDescription() {
		return description;
	}


	public void setTypeMatcher( TypeMatcher typeMatcher ) {
		this.typeMatcher = typeMatcher;
	}


	public void setResolver( Function<String, DeclarativeCircle> resolver ) {
		this.resolver = resolver;
	}


	/**
	 * A member satisfies every condition the circle gives (type, link), when it gives one, or is a
	 * member of one of the listed circles. With a null resource the link condition is not checked.
	 */
	public boolean isMember( Principal principal, Resource resource, DomainContext domain ) {
		if ( type != null || link != null ) {
			boolean typeHolds = type == null || typeMatcher.matches( type, principal );
			boolean linkHolds = link == null || resource == null
					|| domain.resolveLinks( resource, link ).contains( principal );
			if ( typeHolds && linkHolds ) {
				return true;
			}
		}
		for ( String circleId : circles ) {
			DeclarativeCircle circle = resolver.apply( circleId );
			if ( circle == null ) {
				throw new IllegalArgumentException( "Circle '" + id + "' references unknown circle '" + circleId + "'" );
			}
			if ( circle.isMember( principal, resource, domain ) ) {
				return true;
			}
		}
		return false;
	}

}
