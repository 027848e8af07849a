/*
 * One inbox entry: the source circle, subject, body, the related resource's display name, and a
 * send time.
 */
package com.cyteto.via.sim;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class SimMessage {

  private static final DateTimeFormatter FMT =
      DateTimeFormatter.ofPattern( "HH:mm:ss" );

  public final String circleId;
  public final String subject;
  public final String body;
  public final String resourceName;
  public final String sentAt;
  /**
   * SimMessageStore.markAllRead sets this to true, and unreadCount counts entries that are still
   * false.
   */
  public boolean read;

  public SimMessage( String circleId, String subject, String body,
      String resourceName ) {
    this.circleId = circleId;
    this.subject = subject;
    this.body = body;
    this.resourceName = resourceName;
    // Keeps only the local time of day, e.g. 14:05:09; the date is dropped.
    this.sentAt = LocalDateTime.now().format( FMT );
    this.read = false;
  }

}
