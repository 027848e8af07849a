/*
 * Models the steps a pipeline runs as a small immutable class hierarchy. Each subclass holds its
 * own parameters plus the shared error settings, and kind() returns a fixed tag per subclass. Any
 * operation may name another operation as its error handler, and that handler may name one too, so
 * handlers can chain.
 */
package com.cyteto.via.model;

import java.util.Collections;
import java.util.Map;

public abstract class Operation {

  public final boolean continueOnError;

  /**
   * May be null; when set, it is itself an Operation with its own onError.
   */
  public final Operation onError;

  protected Operation( boolean continueOnError, Operation onError ) {
    this.continueOnError = continueOnError;
    this.onError = onError;
  }

  /**
   * Returns a constant tag per subclass: call, notify or set-values for the three shown.
   */
  public abstract String kind();


  public static class Call extends Operation {

    public final String className;

    public Call( String className, boolean continueOnError, Operation onError ) {
      super( continueOnError, onError );
      this.className = className;
    }

    @Override
    public String kind() { return "call"; }

  }


  public static class Notify extends Operation {

    public final String type;
    public final String circle;
    public final String to;
    public final String subject;
    public final String message;
    public final String template;

    public Notify( String type, String circle, String to,
        String subject, String message, String template,
        boolean continueOnError, Operation onError ) {
      super( continueOnError, onError );
      this.type = type;
      this.circle = circle;
      this.to = to;
      this.subject = subject;
      this.message = message;
      this.template = template;
    }

    @Override
    public String kind() { return "notify"; }

  }


  public static class SetValues extends Operation {

    public final Map<String, Object> values;

    public SetValues( Map<String, Object> values,
        boolean continueOnError, Operation onError ) {
      super( continueOnError, onError );
      // Wraps the caller's map without copying it, so later changes to that map still show
      // through; nothing can be written through this view.
      this.values = Collections.unmodifiableMap( values );
    }

    @Override
    public String kind() { return "set-values"; }

  }

}
