/*
 * Stand-in for the Argus library (com.cyteto.argus), which is not available here: only the members
 * that via calls. Not the real library.
 */
package com.cyteto.argus;

/** Decides whether a resource is of the given type. */
public interface TypeMatcher {

	boolean matches( String type, Resource resource );

}
