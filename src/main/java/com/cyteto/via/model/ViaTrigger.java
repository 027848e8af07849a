/*
 * Describes what starts a pipeline. It is one of four kinds, and each kind is built by its own
 * static factory that fills only the fields that kind uses and leaves the rest null. The private
 * constructor forces creation through these factories, so kind and populated fields always agree.
 * Every kind carries pipelineId; runAs is left null only for field-change triggers.
 */
package com.cyteto.via.model;

import java.util.Collections;
import java.util.List;

public class ViaTrigger {

  public enum Kind {
    TIMED, ON_FIELD_CHANGE, ON_FILE_CHANGE, ON_API_CALL
  }


  public final String id;
  public final String description;
  public final Kind kind;

  public final String pipelineId;
  public final String runAs;

  /**
   * Set only for TIMED triggers.
   */
  public final String cron;

  /**
   * type, field, from and to are set only for ON_FIELD_CHANGE triggers.
   */
  public final String type;
  public final String field;
  public final String from;
  public final String to;

  /**
   * path and events are set only for ON_FILE_CHANGE triggers.
   */
  public final String path;
  public final List<String> events;

  /**
   * Set only for ON_API_CALL triggers.
   */
  public final String apiName;


  private ViaTrigger( String id, String description, Kind kind,
      String pipelineId, String runAs, String cron, String type, String field,
      String from, String to, String path, List<String> events,
      String apiName ) {
    this.id = id;
    this.description = description;
    this.kind = kind;
    this.pipelineId = pipelineId;
    this.runAs = runAs;
    this.cron = cron;
    this.type = type;
    this.field = field;
    this.from = from;
    this.to = to;
    this.path = path;
    // events is null for every kind except ON_FILE_CHANGE, so the null check keeps the wrap from
    // throwing; a non-null list is wrapped, not copied.
    this.events = events == null ? null
        : Collections.unmodifiableList( events );
    this.apiName = apiName;
  }


  public String getId() {
    return id;
  }


  public static ViaTrigger timed( String id, String description,
      String cron, String runAs, String pipelineId ) {
    return new ViaTrigger( id, description, Kind.TIMED, pipelineId, runAs,
        cron, null, null, null, null, null, null, null );
  }

  /**
   * Takes no runAs parameter, so runAs stays null for this kind.
   */
  public static ViaTrigger onFieldChange( String id, String description,
      String type, String field, String from, String to,
      String pipelineId ) {
    return new ViaTrigger( id, description, Kind.ON_FIELD_CHANGE,
        pipelineId, null, null, type, field, from, to, null, null, null );
  }

  public static ViaTrigger onFileChange( String id, String description,
      String path, List<String> events, String runAs, String pipelineId ) {
    return new ViaTrigger( id, description, Kind.ON_FILE_CHANGE,
        pipelineId, runAs, null, null, null, null, null, path, events, null );
  }

  public static ViaTrigger onApiCall( String id, String description,
      String apiName, String runAs, String pipelineId ) {
    return new ViaTrigger( id, description, Kind.ON_API_CALL, pipelineId,
        runAs, null, null, null, null, null, null, null, apiName );
  }

}
