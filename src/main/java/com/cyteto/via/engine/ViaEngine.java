/*
 * Runs the model's pipelines against the domain and works out which pipelines a principal may run,
 * and where. There are three entry points. runManual checks availableDecisions first, fireTrigger
 * runs a trigger as its run-as principal over computed targets, and changeField handles direct
 * edits. All of them converge on executePipeline, which runs operations in order. Set-values
 * writes then fire on-field-change triggers, which re-enter executePipeline one level deeper. Side
 * effects go through the runtime, identities go through the resolver and session hooks, and each
 * step is appended to the log.
 */
package com.cyteto.via.engine;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;
import com.cyteto.argus.TypeMatcher;
import com.cyteto.argus.base.DeclarativeCircle;
import com.cyteto.via.model.DecisionBinding;
import com.cyteto.via.model.Operation;
import com.cyteto.via.model.ViaModel;
import com.cyteto.via.model.ViaPipeline;
import com.cyteto.via.model.ViaState;
import com.cyteto.via.model.ViaTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Executes via pipelines against an argus domain.
 * <p>
 * Principals and sessions are the application's concern: the engine
 * receives them through function hooks. Every step is recorded in the
 * execution log.
 */
public class ViaEngine {

	/**
	 * Trigger checks run at depths 0 through 8, so one change can start a chain of at most nine
	 * trigger-fired pipelines. The check at depth 9 logs a warning and stops.
	 */
	private static final int MAX_TRIGGER_DEPTH = 8;

	private final ViaModel model;
	private final DomainContext domain;
	private final TypeMatcher typeMatcher;
	private final Function<String, Principal> principalResolver;
	private final Function<Principal, ViaSession> sessionFactory;
	private final Function<ViaState, List<Resource>> resourcesInState;
	private final ResourceLookup resourceLookup;
	private final ViaRuntime runtime;
	private final ExecutionLog log;


	public ViaEngine( ViaModel model, DomainContext domain, TypeMatcher typeMatcher,
			Function<String, Principal> principalResolver,
			Function<Principal, ViaSession> sessionFactory,
			Function<ViaState, List<Resource>> resourcesInState,
			ResourceLookup resourceLookup,
			ViaRuntime runtime, ExecutionLog log ) {
		this.model = model;
		this.domain = domain;
		this.typeMatcher = typeMatcher;
		this.principalResolver = principalResolver;
		this.sessionFactory = sessionFactory;
		this.resourcesInState = resourcesInState;
		this.resourceLookup = resourceLookup;
		this.runtime = runtime;
		this.log = log;
		// Every circle receives the engine's type matcher before any membership check can run.
		wire();
	}


	private void wire() {
		for ( DeclarativeCircle circle : model.getCircles() ) {
			circle.setTypeMatcher( typeMatcher );
		}
	}


	public ViaModel getModel() {
		return model;
	}


	public ExecutionLog getLog() {
		return log;
	}


	/** Resources currently in the given state. */
	public List<Resource> membersOf( ViaState state ) {
		// Asks the application hook on every call, so results reflect whatever membership it
		// reports at that moment.
		return resourcesInState.apply( state );
	}


	/** Pipelines the principal can run on the resource (resource is a member of a state bound to it, and the principal is in that binding's circle). */
	public List<AvailableDecision> availableDecisions( Principal principal, Resource resource ) {
		List<AvailableDecision> result = new ArrayList<>();
		for ( ViaState state : model.getStates() ) {
			if ( state.getBindings().isEmpty() ||
					!membersOf( state ).contains( resource ) ) {
				continue;
			}
			for ( DecisionBinding binding : state.getBindings() ) {
				// Membership is checked against the concrete resource. One state can yield several
				// decisions, one for each binding whose circle admits the principal; as in todoFor,
				// a binding whose circle id is unknown is skipped.
				DeclarativeCircle circle = model.getCircle( binding.circleId );
				if ( circle != null && circle.isMember( principal, resource, domain ) ) {
					result.add( new AvailableDecision(
							state, binding, model.getPipeline( binding.pipelineId ) ) );
				}
			}
		}
		return result;
	}


	/**
	 * All resources the principal can act on, mapped to the decisions available
	 * on each. Bindings whose circle cannot contain the principal at all are
	 * filtered out before the state's members are checked.
	 */
	public Map<Resource, List<AvailableDecision>> todoFor( Principal principal ) {
		// LinkedHashMap keeps resources in first-seen order across states and members.
		Map<Resource, List<AvailableDecision>> result = new LinkedHashMap<>();
		for ( ViaState state : model.getStates() ) {
			if ( state.getBindings().isEmpty() ) {
				continue;
			}
			List<DecisionBinding> inCircle = new ArrayList<>();
			for ( DecisionBinding binding : state.getBindings() ) {
				DeclarativeCircle circle = model.getCircle( binding.circleId );
				// A null resource asks about the principal alone. A binding whose circle id is
				// unknown is skipped here instead of failing.
				if ( circle != null && circle.isMember( principal, null, domain ) ) {
					inCircle.add( binding );
				}
			}
			if ( inCircle.isEmpty() ) {
				continue;
			}
			for ( Resource resource : membersOf( state ) ) {
				for ( DecisionBinding binding : inCircle ) {
					if ( model.getCircle( binding.circleId )
							.isMember( principal, resource, domain ) ) {
						// A resource that sits in several states, or matches several bindings,
						// gathers all its decisions in one list.
						result
								.computeIfAbsent( resource, r -> new ArrayList<>() )
								.add( new AvailableDecision(
										state, binding, model.getPipeline( binding.pipelineId ) ) );
					}
				}
			}
		}
		return result;
	}


	/** The manual entry point: the user picks a pipeline and target resource. */
	public void runManual( ViaSession session, String pipelineId, Resource resource ) {
		Principal principal = session.getPrincipal();
		ViaPipeline pipeline = requirePipeline( pipelineId );
		// This check comes first, so an unbound pipeline gets its own error rather than the
		// generic availability one.
		if ( model.getStatesBoundTo( pipelineId ).isEmpty() ) {
			throw new IllegalArgumentException(
					"Pipeline '" + pipelineId + "' is not bound to any state — it can only be run by triggers" );
		}
		boolean allowed = false;
		// Permission means that some decision available to this principal on this resource names
		// the same pipeline id; any bound state is enough.
		for ( AvailableDecision decision : availableDecisions( principal, resource ) ) {
			if ( decision.pipeline.getId().equals( pipelineId ) ) {
				allowed = true;
				break;
			}
		}
		if ( !allowed ) {
			throw new IllegalArgumentException(
					"Pipeline '" + pipelineId + "' is not available for " + principal.getDisplayName()
							+ " on " + resource.getDisplayName()
							+ " — resource not in state, or principal not in circle" );
		}
		executePipeline( session, pipeline, resource, "manual " + principal.getDisplayName(), 0 );
	}


	/**
	 * Fires a trigger directly as its run-as principal. Without a resource the
	 * targets come from the pipeline's bound states or its fixed resource.
	 */
	public void fireTrigger( String triggerId, Resource resource ) {
		ViaTrigger trigger = model.getTrigger( triggerId );
		if ( trigger == null ) {
			throw new IllegalArgumentException( "Unknown trigger '" + triggerId + "'" );
		}
		if ( trigger.kind == ViaTrigger.Kind.ON_FIELD_CHANGE ) {
			throw new IllegalArgumentException(
					"Trigger '" + triggerId + "' fires on field changes — change a field instead of firing it directly" );
		}
		// A run-as principal is required here, since there is no user session to fall back on.
		Principal principal = principalResolver.apply( trigger.runAs );
		if ( principal == null ) {
			throw new IllegalArgumentException( "Trigger '" + triggerId + "': run-as principal '" + trigger.runAs + "' not found" );
		}
		ViaSession session = sessionFactory.apply( principal );
		ViaPipeline pipeline = requirePipeline( trigger.pipelineId );

		// Targets come from the explicit resource, else from the members of every bound state,
		// else from the fixed resource, else a single null target.
		List<Resource> targets = targetsOf( pipeline, resource );
		log.add( "[trigger " + triggerId + "] fires " + pipeline.getId()
				+ " as " + principal.getDisplayName() + " for " + targets.size() + " resource(s)" );
		for ( Resource target : targets ) {
			// Each target gets its own context and log entry, and an aborted operation stops only
			// that target's run.
			executePipeline( session, pipeline, target, "trigger " + triggerId, 0 );
		}
	}


	/**
	 * The field edit entry point: the user (as session) sets a field value
	 * directly, bypassing pipelines. May fire on-field-change triggers.
	 */
	public void changeField( ViaSession session, Resource resource, String field, Object value )
			throws OperationFailedException {
		Principal principal = session.getPrincipal();
		// The old value is read before the write so that triggers can match their from and to
		// filters.
		Object oldValue = domain.getField( resource, field );
		// If the write throws, changeField exits before logging and no triggers fire.
		runtime.setValues( session, resource, Collections.singletonMap( field, value ) );
		log.add( "[edit " + principal.getDisplayName() + "] "
				+ resource.getDisplayName() + ": " + field + " = " + value );
		fireFieldChangeTriggers( session, resource, field, oldValue, value, 0 );
	}


	private List<Resource> targetsOf( ViaPipeline pipeline, Resource resource ) {
		if ( resource != null ) {
			return Collections.singletonList( resource );
		}
		List<ViaState> boundStates = model.getStatesBoundTo( pipeline.getId() );
		if ( !boundStates.isEmpty() ) {
			List<Resource> all = new ArrayList<>();
			for ( ViaState state : boundStates ) {
				for ( Resource r : membersOf( state ) ) {
					// The contains check drops resources that belong to several bound states and
					// keeps first-seen order.
					if ( !all.contains( r ) ) {
						all.add( r );
					}
				}
			}
			return all;
		}
		ViaPipeline.ResourceRef ref = pipeline.getFixedResource();
		if ( ref != null ) {
			Resource r = resourceLookup.find( ref.type, ref.name );
			if ( r == null ) {
				throw new IllegalArgumentException(
						"Pipeline '" + pipeline.getId() + "': fixed resource "
								+ ref.type + "/" + ref.name + " not found" );
			}
			return Collections.singletonList( r );
		}
		// With no resource source the pipeline still runs once with a null resource. $resource
		// placeholders and set-values then fail as operation errors.
		return Collections.singletonList( null );
	}


	private void fireFieldChangeTriggers( ViaSession manualSession, Resource resource,
			String field, Object oldValue, Object newValue, int depth ) {
		if ( Objects.equals( oldValue, newValue ) ) {
			return; // unchanged value, no event
		}
		if ( depth > MAX_TRIGGER_DEPTH ) {
			log.add( "[warn] trigger recursion limit reached on " + resource.getDisplayName()
					+ "." + field + " — no further triggers fired" );
			return;
		}
		for ( ViaTrigger trigger : model.getTriggers() ) {
			if ( trigger.kind != ViaTrigger.Kind.ON_FIELD_CHANGE ) {
				continue;
			}
			if ( !typeMatcher.matches( trigger.type, resource ) ) {
				continue;
			}
			if ( !trigger.field.equals( field ) ) {
				continue;
			}
			// The from and to filters compare string forms, so a trigger with to "3" matches an
			// Integer 3. stringOrNull keeps null distinct from the text "null".
			if ( trigger.from != null && !trigger.from.equals( stringOrNull( oldValue ) ) ) {
				continue;
			}
			if ( trigger.to != null && !trigger.to.equals( stringOrNull( newValue ) ) ) {
				continue;
			}

			ViaSession session = manualSession;
			// Without a run-as name the trigger reuses the session that made the change, so the
			// cascade acts as that user.
			if ( trigger.runAs != null ) {
				session = sessionFactory.apply(
						principalResolver.apply( trigger.runAs ) );
			}
			ViaPipeline pipeline = requirePipeline( trigger.pipelineId );
			log.add( "[trigger " + trigger.getId() + "] " + resource.getDisplayName() + "." + field
					+ ": " + oldValue + " -> " + newValue
					+ " fires " + pipeline.getId()
					+ " as " + session.getPrincipal().getDisplayName() );
			// Every matching trigger fires, in model order, one level deeper than the current
			// depth.
			executePipeline( session, pipeline, resource, "trigger " + trigger.getId(), depth + 1 );
		}
	}


	// --- execution -------------------------------------------------------------------------

	private void executePipeline( ViaSession session, ViaPipeline pipeline,
			Resource resource, String origin, int depth ) {
		log.add( "[" + origin + "] " + pipeline.getId()
				+ ( resource != null ? " on " + resource.getDisplayName() : "" ) );
		// Each run gets a fresh context, so an errorMessage never leaks from one pipeline run into
		// another.
		ExecutionContext ctx = new ExecutionContext( session, resource, domain );
		for ( Operation op : pipeline.getOperations() ) {
			// A failed operation aborts the pipeline unless it is marked continueOnError. Either
			// way, its on-error fallback has already run inside executeOperation.
			if ( !executeOperation( op, ctx, depth, "    " ) && !op.continueOnError ) {
				log.add( "    action aborted" );
				return;
			}
		}
	}


	/** Returns true if the operation succeeded; on failure runs the on-error operation, if any, and returns false. */
	private boolean executeOperation( Operation op, ExecutionContext ctx, int depth, String indent ) {
		try {
			if ( op instanceof Operation.SetValues ) {
				performSetValues( (Operation.SetValues)op, ctx, depth, indent );
			} else {
				String detail = perform( op, ctx );
				log.add( indent + detail + " — ok" );
			}
			return true;
		} catch ( OperationFailedException | IllegalArgumentException e ) {
			log.add( indent + op.kind() + " — FAILED: " + e.getMessage() );
			if ( op.onError != null ) {
				// Setting errorMessage is what makes $error.message resolvable inside the
				// fallback. The finally block clears it, so later operations cannot reference it.
				ctx.errorMessage = e.getMessage();
				try {
					// The fallback's result is ignored and the original operation still counts as
					// failed. A failing fallback may run its own onError the same way.
					executeOperation( op.onError, ctx, depth, indent + "    on-error: " );
				} finally {
					ctx.errorMessage = null;
				}
			}
			return false;
		}
	}


	private void performSetValues( Operation.SetValues op, ExecutionContext ctx, int depth, String indent )
			throws OperationFailedException {
		// This is checked before any placeholder is resolved, so a run without a resource fails
		// before any side effect.
		if ( ctx.resource == null ) {
			throw new IllegalArgumentException( "set-values needs a resource" );
		}
		Map<String, Object> resolved = new LinkedHashMap<>();
		Map<String, Object> oldValues = new LinkedHashMap<>();
		for ( Map.Entry<String, Object> e : op.values.entrySet() ) {
			Object resolvedValue = Placeholders.resolve( e.getValue(), ctx );
			resolved.put( e.getKey(), resolvedValue );
			// Old values are captured for every key before the single write, so triggers compare
			// against the state before the operation.
			oldValues.put( e.getKey(), domain.getField( ctx.resource, e.getKey() ) );
		}
		// All fields go to the runtime in one call. If it throws, nothing is logged as ok and no
		// triggers fire.
		runtime.setValues( ctx.session, ctx.resource, resolved );
		StringBuilder detail = new StringBuilder( "set-values " );
		boolean first = true;
		for ( Map.Entry<String, Object> e : resolved.entrySet() ) {
			if ( !first ) {
				detail.append( ", " );
			}
			detail.append( e.getKey() ).append( "=" ).append( e.getValue() );
			first = false;
		}
		log.add( indent + detail + " — ok" );
		// Triggers fire after the write and the log entry, one field at a time in the operation's
		// key order, at this pipeline's depth.
		for ( Map.Entry<String, Object> e : resolved.entrySet() ) {
			fireFieldChangeTriggers( ctx.session, ctx.resource, e.getKey(), oldValues.get( e.getKey() ), e.getValue(), depth );
		}
	}


	/** Performs a non-set-values operation; returns the log detail text. */
	private String perform( Operation op, ExecutionContext ctx ) throws OperationFailedException {
		if ( op instanceof Operation.Notify ) {
			Operation.Notify notify = (Operation.Notify)op;
			// Only fields that are present go into the map; ViaRuntime.notify treats absent keys
			// as null.
			Map<String, String> fields = new LinkedHashMap<>();
			if ( notify.to != null ) {
				fields.put( "to", Placeholders.resolveToString( notify.to, ctx ) );
			}
			if ( notify.subject != null ) {
				fields.put( "subject", Placeholders.resolveToString( notify.subject, ctx ) );
			}
			if ( notify.message != null ) {
				fields.put( "message", Placeholders.resolveToString( notify.message, ctx ) );
			}
			// The runtime call comes before the log text is built, so a failed notify leaves only
			// the FAILED line.
			runtime.notify( ctx.session, notify, fields, ctx.resource );
			StringBuilder detail = new StringBuilder( "notify " ).append( notify.type );
			if ( notify.circle != null ) {
				detail.append( " to circle '" ).append( notify.circle ).append( "'" );
			}
			if ( fields.containsKey( "to" ) ) {
				detail.append( " to " ).append( fields.get( "to" ) );
			}
			if ( fields.containsKey( "subject" ) ) {
				detail.append( ": \"" ).append( fields.get( "subject" ) ).append( "\"" );
			}
			if ( fields.containsKey( "message" ) ) {
				detail.append( ": \"" ).append( fields.get( "message" ) ).append( "\"" );
			}
			if ( notify.template != null ) {
				detail.append( " (template " ).append( notify.template ).append( ")" );
			}
			return detail.toString();
		}
		if ( op instanceof Operation.Call ) {
			Operation.Call call = (Operation.Call)op;
			runtime.call( ctx.session, call.className, ctx.resource );
			return "call " + call.className;
		}
		// Any other kind becomes a failure and is handled by the same continue-on-error and
		// on-error rules.
		throw new IllegalArgumentException( "Unknown operation kind: " + op.kind() );
	}


	/**
	 * From runManual and fireTrigger the exception reaches the caller. During a set-values
	 * cascade, executeOperation catches it as a failure of that set-values.
	 */
	private ViaPipeline requirePipeline( String pipelineId ) {
		ViaPipeline pipeline = model.getPipeline( pipelineId );
		if ( pipeline == null ) {
			throw new IllegalArgumentException( "Unknown pipeline '" + pipelineId + "'" );
		}
		return pipeline;
	}


	private static String stringOrNull( Object value ) {
		return value == null ? null : String.valueOf( value );
	}

}
