/*
 * Stand-in for the Argus library (com.cyteto.argus), which is not available here: only the members
 * that via calls. Not the real library.
 */
package com.cyteto.argus;

/** A resource that can act: a user or a technical account. */
public interface Principal extends Resource {

}
