/*
 * Simulated ViaRuntime. setValues writes straight into SimResource fields, call only logs or fails
 * on demand, and notify logs, then delivers message notifications to the inboxes of the named
 * circle's members. The full constructor supplies the store, model, domain context and message
 * store that delivery needs; the short constructor leaves them null, and the messageStore check in
 * notify then turns delivery off.
 */
package com.cyteto.via.sim;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;
import com.cyteto.argus.base.DeclarativeCircle;
import com.cyteto.via.engine.ExecutionLog;
import com.cyteto.via.engine.OperationFailedException;
import com.cyteto.via.engine.ViaRuntime;
import com.cyteto.via.engine.ViaSession;
import com.cyteto.via.model.Operation;
import com.cyteto.via.model.ViaModel;

import java.util.Map;

public class StubRuntime implements ViaRuntime {

  private final ExecutionLog log;
  private final SimStore store;
  private final ViaModel model;
  private final DomainContext domain;
  private final SimMessageStore messageStore;


  /**
   * With messageStore null, notify never reaches deliverToCircle.
   */
  public StubRuntime( ExecutionLog log ) {
    this( log, null, null, null, null );
  }

  public StubRuntime( ExecutionLog log, SimStore store, ViaModel model,
      DomainContext domain, SimMessageStore messageStore ) {
    this.log = log;
    this.store = store;
    this.model = model;
    this.domain = domain;
    this.messageStore = messageStore;
  }


  @Override
  public void setValues( ViaSession session, Resource resource,
      Map<String, Object> values ) {
    // Fields are merged: existing keys are overwritten and others kept.
    if ( !( resource instanceof SimResource ) ) {
      throw new IllegalArgumentException( "Not a simulator resource: "
          + resource.getAddress() );
    }
    ( (SimResource) resource ).getFields().putAll( values );
  }


  @Override
  public void notify( ViaSession session, Operation.Notify notify,
      Map<String, String> fields, Resource resource ) {
    log.add( "        [stub] notification sent (" + notify.type + ")" );
    // Only type message with a circle set is delivered; every notification is still logged.
    if ( "message".equals( notify.type )
        && notify.circle != null && messageStore != null ) {
      deliverToCircle( notify, fields, resource );
    }
  }

  @Override
  public void call( ViaSession session, String className,
      Resource resource ) throws OperationFailedException {
    // Any class name containing Fail throws, e.g. ReportFailer, so failures can be triggered by
    // name.
    if ( className.contains( "Fail" ) ) {
      throw new OperationFailedException( "simulated failure of "
          + className );
    }
    log.add( "        [stub] would call " + className
        + ( resource != null ? " for " + resource.getDisplayName()
            : "" ) );
  }


  private void deliverToCircle( Operation.Notify notify,
      Map<String, String> fields, Resource resource ) {
    // An unknown circle id drops the message without any error.
    DeclarativeCircle circle = model.getCircle( notify.circle );
    if ( circle == null ) {
      return;
    }
    String subject = fields.get( "subject" );
    String body = fields.get( "message" );
    String resourceName = resource != null
        ? resource.getDisplayName()
        : null;
    // For each principal, the circle decides membership relative to the notified resource, using
    // the domain context.
    for ( Principal p : store.allPrincipals() ) {
      if ( circle.isMember( p, resource, domain ) ) {
        // Inboxes are keyed by principal id; the cast holds because the store holds only
        // SimResource entries. Each inbox gets its own SimMessage, so its read flag is its own.
        messageStore.deliver( ( (SimResource) p ).getId(), new SimMessage(
            notify.circle, subject, body, resourceName ) );
      }
    }
  }

}
