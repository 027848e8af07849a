/*
 * Per-principal inboxes for simulated notifications. Every method is synchronized on the store, so
 * deliveries and reads are serialized on one lock.
 */
package com.cyteto.via.sim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimMessageStore {

  /**
   * Inbox lists keyed by principal id. A list is created on first delivery, and principals stay in
   * first-delivery order.
   */
  private final Map<String, List<SimMessage>> byPrincipal =
      new LinkedHashMap<>();


  public synchronized void deliver( String principalId,
      SimMessage message ) {
    byPrincipal.computeIfAbsent( principalId, k -> new ArrayList<>() )
        .add( message );
  }

  /**
   * Returns a copy, so callers can iterate without holding the lock; the SimMessage objects inside
   * are shared, so their read flags stay live.
   */
  public synchronized List<SimMessage> getMessages( String principalId ) {
    List<SimMessage> list = byPrincipal.get( principalId );
    return list == null ? Collections.emptyList()
        : new ArrayList<>( list );
  }

  /**
   * An unknown principal counts zero.
   */
  public synchronized int unreadCount( String principalId ) {
    List<SimMessage> list = byPrincipal.get( principalId );
    if ( list == null ) {
      return 0;
    }
    int n = 0;
    for ( SimMessage m : list ) {
      if ( !m.read ) {
        n++;
      }
    }
    return n;
  }

  public synchronized void markAllRead( String principalId ) {
    List<SimMessage> list = byPrincipal.get( principalId );
    if ( list != null ) {
      for ( SimMessage m : list ) {
        m.read = true;
      }
    }
  }

  /**
   * Drops the whole inbox; the next delivery starts a new empty list.
   */
  public synchronized void clearInbox( String principalId ) {
    byPrincipal.remove( principalId );
  }

}
