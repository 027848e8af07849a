/*
 * Stand-in for the Argus library (com.cyteto.argus), which is not available here: only the members
 * that via calls. Not the real library.
 */
package com.cyteto.argus;

import java.util.List;

/** The application's view of its data: fields, links between resources and named contexts. */
public interface DomainContext {

	List<Resource> resolveLinks( Resource resource, String fieldName );

	Object getField( Resource resource, String fieldName );

	Resource getNamedContext( String name );

}
