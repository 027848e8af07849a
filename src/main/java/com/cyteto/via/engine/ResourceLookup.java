/*
 * Looks up a resource by type and name; the engine reports a null result as not found.
 */
package com.cyteto.via.engine;

import com.cyteto.argus.Resource;

/**
 * Resolves named resources for pipelines pinned to a fixed resource.
 * The application supplies the lookup.
 */
public interface ResourceLookup {

	Resource find( String type, String name );

}
