/*
 * Stand-in for the Argus library (com.cyteto.argus), which is not available here: only the members
 * that via calls. Not the real library.
 */
package com.cyteto.argus;

/** Anything a workflow can act on: a document or a principal. */
public interface Resource {

	String getAddress();

	String getDisplayName();

}
