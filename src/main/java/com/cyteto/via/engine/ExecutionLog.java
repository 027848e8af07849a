/*
 * The execution log that the engine and the runtime append to, one line per step. Its methods are
 * synchronized, because in the web UI scheduler threads and requests write the same log.
 */
package com.cyteto.via.engine;

import java.util.ArrayList;
import java.util.List;

public class ExecutionLog {

	private final List<String> entries = new ArrayList<>();


	public synchronized void add( String entry ) {
		entries.add( entry );
	}


	/** A copy of the entries in the order they were added. */
	public synchronized List<String> getEntries() {
		return new ArrayList<>( entries );
	}


	public synchronized void clear() {
		entries.clear();
	}

}
