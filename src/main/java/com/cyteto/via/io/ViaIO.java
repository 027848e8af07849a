/*
 * Reads a YAML document into a ViaModel in three stages: it sorts the top-level list entries by
 * their identifying key, builds the objects in a fixed order (circles, states, pipelines,
 * triggers), then cross-checks ids. Circles are parsed by ArgusIO, and each one is given a
 * resolver that looks circles up through the model. States, pipelines and triggers are built by
 * private parsers that reject unknown keys through checkKeys and throw IllegalArgumentException on
 * missing or mistyped values. The reference check runs only after every element is in the model,
 * so an element may refer to one declared later in the file. The File and InputStream overloads
 * only open a reader and hand it to the Reader overload.
 */
package com.cyteto.via.io;

import com.cyteto.argus.base.DeclarativeCircle;
import com.cyteto.argus.io.ArgusIO;
import com.cyteto.via.model.DecisionBinding;
import com.cyteto.via.model.Operation;
import com.cyteto.via.model.ViaModel;
import com.cyteto.via.model.ViaPipeline;
import com.cyteto.via.model.ViaState;
import com.cyteto.via.model.ViaTrigger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * Loads the via declarations from a YAML file: a flat list
 * in which every element starts with a top-level key that
 * decides its type — `state:`, `circle:`, `pipeline:` or
 * `trigger:`. File name, order and comments are free; the
 * key decides. The same file may carry all declarations.
 * <p>
 * Parsing is strict: unknown keys and unknown referenced ids
 * cause a parse error, so typos are found when the model
 * is loaded.
 */
public class ViaIO {


    /**
     * Closes the FileReader through try-with-resources whether parsing succeeds or throws; parse
     * errors from the Reader overload surface as unchecked IllegalArgumentException, not
     * IOException.
     */
    public static ViaModel load( File file ) throws IOException {

        try ( Reader reader = new FileReader( file ) ) {
            return load( reader );
        }

    }


    /**
     * Closing the InputStreamReader at the end of the try block also closes the caller's stream,
     * so the stream cannot be reused after this call.
     */
    public static ViaModel load( InputStream stream )
        throws IOException {

        try ( Reader reader = new InputStreamReader( stream ) ) {
            return load( reader );
        }

    }


    /**
     * Does not close the reader; the two other overloads own that. Any structural or reference
     * error aborts the whole load, so no partly built model is returned.
     */
    @SuppressWarnings( "unchecked" )
    public static ViaModel load( Reader reader ) {

        // SnakeYAML returns null for an empty document or one holding only comments, which the
        // next check turns into an empty model.
        Object root = new Yaml().load( reader );

        ViaModel model = new ViaModel();
        // An empty model skips validation because there is nothing to cross-check.
        if ( root == null ) {
            return model;
        }

        // A top-level map or scalar is rejected here with its kind in the message, for example
        // "got a map".
        if ( !( root instanceof List ) ) {
            throw new IllegalArgumentException(
                "Via file must be a flat list (entries starting with " +
                    "- state: / - circle: / - pipeline: / - trigger:), got " +
                    typeName( root ) );
        }

        List< Map< String, Object > > circles = new ArrayList<>();
        List< Map< String, Object > > states = new ArrayList<>();
        List< Map< String, Object > > pipelines = new ArrayList<>();
        List< Map< String, Object > > triggers = new ArrayList<>();

        // The key tests run in the order circle, state, trigger, pipeline, so an entry carrying
        // two type keys is sorted by the first match. For example, an entry with both state and
        // pipeline goes to states, and parseState then rejects pipeline as an unknown key.
        for ( Map< String, Object > entry : ( List< Map< String, Object > > ) root ) {

            if ( entry.containsKey( "circle" ) ) {
                circles.add( entry );
            } else if ( entry.containsKey( "state" ) ) {
                states.add( entry );
            } else if ( entry.containsKey( "trigger" ) ) {
                triggers.add( entry );
            } else if ( entry.containsKey( "pipeline" ) ) {
                pipelines.add( entry );
            } else {
                throw new IllegalArgumentException(
                    "Unknown via element — must have one of: state, circle, " +
                        "pipeline, trigger. Got keys: " + entry.keySet() );
            }

        }

        // Circles are added first so that the resolver loop below sees the complete set before any
        // state or pipeline is built.
        for ( Map< String, Object > circleMap : circles ) {
            model.addCircle( ArgusIO.parseCircle( circleMap ) );
        }

        // The resolver is attached only after all circles are added, so a circle can resolve
        // another circle that appears later in the file.
        for ( DeclarativeCircle circle : model.getCircles() ) {
            circle.setResolver( model::getCircle );
        }

        // States are built without checking whether their pipelines and circles exist; that check
        // waits for validateReferences.
        for ( Map< String, Object > stateMap : states ) {
            model.addState( parseState( stateMap ) );
        }

        for ( Map< String, Object > pipelineMap : pipelines ) {
            model.addPipeline( parsePipeline( pipelineMap ) );
        }

        for ( Map< String, Object > triggerMap : triggers ) {
            model.addTrigger( parseTrigger( triggerMap ) );
        }

        // Runs last because it needs every state, pipeline, trigger and circle to be present in
        // the model.
        validateReferences( model );

        return model;

    }


    /**
     * Builds one ViaState from its map; the decisions list is optional, and when it is absent the
     * state gets an empty binding list.
     */
    private static ViaState parseState( Map< String, Object > map ) {

        String id = str( map, "state" );
        checkKeys( "state", id, map,
            "state", "description", "query", "decisions" );

        String description = str( map, "description" );
        String query = str( map, "query" );

        List< DecisionBinding > bindings = new ArrayList<>();

        Object decisions = map.get( "decisions" );
        if ( decisions != null ) {

            // A single mapping under decisions is rejected, not treated as a one-element list.
            if ( !( decisions instanceof List ) ) {
                throw new IllegalArgumentException(
                    "State '" + id + "': 'decisions' must be a list, got " +
                        typeName( decisions ) );
            }

            @SuppressWarnings( "unchecked" )
            List< Map< String, Object > > decisionList =
                ( List< Map< String, Object > > ) decisions;

            for ( Map< String, Object > dm : decisionList ) {

                // Unknown keys are checked before the required values, so a misspelt "captoin" is
                // reported as an unknown key rather than as a missing caption.
                checkKeys( "decision binding", id, dm,
                    "caption", "circle", "pipeline" );

                String caption = str( dm, "caption" );
                String circle = str( dm, "circle" );
                String pipeline = str( dm, "pipeline" );

                // All three values are required; an error names the caption where one is already
                // known, which helps to find the broken binding.
                if ( caption == null ) {
                    throw new IllegalArgumentException(
                        "State '" + id + "': decision binding missing " +
                            "'caption:'" );
                }
                if ( circle == null ) {
                    throw new IllegalArgumentException(
                        "State '" + id + "': decision binding '" + caption +
                            "' missing 'circle:'" );
                }
                if ( pipeline == null ) {
                    throw new IllegalArgumentException(
                        "State '" + id + "': decision binding '" + caption +
                            "' missing 'pipeline:'" );
                }

                // Stores only ids; whether the circle and pipeline exist is checked later in
                // validateReferences.
                bindings.add( new DecisionBinding(
                    caption, circle, pipeline ) );

            }

        }

        return new ViaState( id, description, query, bindings );

    }


    /**
     * Requires an id and a non-empty list of operations; resource is optional and stays null when
     * it is absent.
     */
    @SuppressWarnings( "unchecked" )
    private static ViaPipeline parsePipeline(
            Map< String, Object > map ) {

        String id = str( map, "pipeline" );
        if ( id == null ) {
            throw new IllegalArgumentException(
                "Pipeline without 'pipeline:' id key" );
        }

        checkKeys( "pipeline", id, map,
            "pipeline", "description", "resource", "operations" );

        ViaPipeline.ResourceRef resource = null;
        Object resourceMap = map.get( "resource" );
        if ( resourceMap != null ) {

            if ( !( resourceMap instanceof Map ) ) {
                throw new IllegalArgumentException(
                    "Pipeline '" + id + "': 'resource' must be a map with " +
                        "'type' and 'name', got " + typeName( resourceMap ) );
            }

            Map< String, Object > rm = ( Map< String, Object > ) resourceMap;
            checkKeys( "resource", id, rm, "type", "name" );

            String type = str( rm, "type" );
            String name = str( rm, "name" );

            // Both type and name must be given; one alone fails with a single message covering
            // both.
            if ( type == null || name == null ) {
                throw new IllegalArgumentException(
                    "Pipeline '" + id + "': 'resource' requires 'type' and " +
                        "'name'" );
            }

            resource = new ViaPipeline.ResourceRef( type, name );

        }

        Object operations = map.get( "operations" );
        if ( operations == null ) {
            throw new IllegalArgumentException(
                "Pipeline '" + id + "' missing 'operations:'" );
        }

        if ( !( operations instanceof List ) ) {
            throw new IllegalArgumentException(
                "Pipeline '" + id + "': 'operations' must be a list, got " +
                    typeName( operations ) );
        }

        // Operations keep their file order, and each one is parsed through parseOperation with the
        // pipeline id for error messages.
        List< Operation > ops = new ArrayList<>();
        for ( Map< String, Object > opMap :
                ( List< Map< String, Object > > ) operations ) {
            ops.add( parseOperation( id, opMap ) );
        }

        // An explicit operations: [] passes the null and type checks but is rejected here.
        if ( ops.isEmpty() ) {
            throw new IllegalArgumentException(
                "Pipeline '" + id + "' has no operations" );
        }

        return new ViaPipeline(
            id, str( map, "description" ), resource, ops );

    }


    /**
     * Parses one operation, including its optional on-error fallback, which is parsed recursively
     * by this same method, so fallbacks can nest to any depth. Errors in a nested fallback report
     * the enclosing pipeline id.
     */
    private static Operation parseOperation(
            String pipelineId, Map< String, Object > map ) {

        String opName = str( map, "operation" );
        if ( opName == null ) {
            throw new IllegalArgumentException(
                "Pipeline '" + pipelineId + "': operation without " +
                    "'operation:' key: " + map.keySet() );
        }

        // Only a YAML boolean true enables this; a quoted "true" is a String and fails equals,
        // giving false.
        boolean continueOnError =
            Boolean.TRUE.equals( map.get( "continue-on-error" ) );

        Operation onError = null;
        Object onErrorMap = map.get( "on-error" );
        // The fallback is parsed before this operation's own keys are checked, so an error inside
        // on-error is reported before an unknown key on the outer operation.
        if ( onErrorMap != null ) {

            if ( !( onErrorMap instanceof Map ) ) {
                throw new IllegalArgumentException(
                    "Pipeline '" + pipelineId + "': 'on-error' must be a " +
                        "single operation map, got " + typeName( onErrorMap ) );
            }

            onError = parseOperation(
                pipelineId, ( Map< String, Object > ) onErrorMap );

        }

        // Each case checks keys against its own allowed set; every set includes continue-on-error
        // and on-error, because those were read above for all kinds.
        switch ( opName ) {

            case "set-values": {

                checkKeys( "operation set-values in pipeline",
                    pipelineId, map,
                    "operation", "values", "continue-on-error", "on-error" );

                Object values = map.get( "values" );
                // Rejects a missing values key, a non-map value and an empty map alike.
                if ( !( values instanceof Map ) || ( (Map<?,?>)values ).isEmpty() ) {
                    throw new IllegalArgumentException(
                        "Pipeline '" + pipelineId + "': set-values requires " +
                            "a non-empty 'values:' map" );
                }

                // The LinkedHashMap copy keeps the iteration order of the parsed map.
                Map< String, Object > copy = new LinkedHashMap<>(
                    ( Map< String, Object > ) values );

                return new Operation.SetValues(
                    copy, continueOnError, onError );

            }

            case "notify": {

                checkKeys( "operation notify in pipeline",
                    pipelineId, map,
                    "operation", "type", "circle", "to", "subject",
                    "message", "template", "continue-on-error", "on-error" );

                // Any type string is accepted; only message and mail carry extra required fields,
                // so another type passes with any mix of the optional fields.
                String type = str( map, "type" );
                if ( type == null ) {
                    throw new IllegalArgumentException(
                        "Pipeline '" + pipelineId + "': notify requires " +
                            "'type:' (message, mail, ...)" );
                }

                if ( type.equals( "message" )
                        && str( map, "circle" ) == null ) {
                    throw new IllegalArgumentException(
                        "Pipeline '" + pipelineId + "': notify type message " +
                            "requires 'circle:'" );
                }

                if ( type.equals( "mail" )
                        && str( map, "to" ) == null ) {
                    throw new IllegalArgumentException(
                        "Pipeline '" + pipelineId + "': notify type mail " +
                            "requires 'to:'" );
                }

                // Optional fields such as subject, message and template are passed as null when
                // absent.
                return new Operation.Notify(
                    type,
                    str( map, "circle" ),
                    str( map, "to" ),
                    str( map, "subject" ),
                    str( map, "message" ),
                    str( map, "template" ),
                    continueOnError, onError );

            }

            case "call": {

                checkKeys( "operation call in pipeline",
                    pipelineId, map,
                    "operation", "class", "continue-on-error", "on-error" );

                String className = str( map, "class" );
                if ( className == null ) {
                    throw new IllegalArgumentException(
                        "Pipeline '" + pipelineId + "': call requires " +
                            "'class:'" );
                }

                return new Operation.Call(
                    className, continueOnError, onError );

            }

            // An unknown name is reported only after any on-error fallback has parsed
            // successfully.
            default: throw new IllegalArgumentException(
                "Pipeline '" + pipelineId + "': unknown operation '" +
                    opName + "'. Known operations: set-values, notify, call" );

        }

    }


    /**
     * Builds one trigger: it needs an id and a pipeline, exactly one event kind, and a run-as rule
     * that depends on that kind, then delegates to the matching ViaTrigger factory.
     */
    @SuppressWarnings( "unchecked" )
    private static ViaTrigger parseTrigger(
            Map< String, Object > map ) {

        String id = str( map, "trigger" );
        if ( id == null ) {
            throw new IllegalArgumentException(
                "Trigger without 'trigger:' id key" );
        }

        checkKeys( "trigger", id, map,
            "trigger", "description",
            "timed", "on-field-change", "on-file-change", "on-api-call",
            "run-as", "pipeline" );

        String pipeline = str( map, "pipeline" );
        if ( pipeline == null ) {
            throw new IllegalArgumentException(
                "Trigger '" + id + "' missing 'pipeline:'" );
        }

        // exactly one event kind is allowed
        List< String > kinds = new ArrayList<>();
        // Collects which of the four event keys are present; presence counts even when the value
        // is null.
        for ( String kind : new String[] {
            "timed", "on-field-change", "on-file-change", "on-api-call" } ) {
            if ( map.containsKey( kind ) ) {
                kinds.add( kind );
            }
        }

        // Zero kinds or several are rejected; a trigger with both timed and on-api-call fails with
        // "found [timed, on-api-call]".
        if ( kinds.size() != 1 ) {
            throw new IllegalArgumentException(
                "Trigger '" + id + "' must declare exactly one of timed, " +
                    "on-field-change, on-file-change, on-api-call — found " +
                    kinds );
        }

        String kind = kinds.get( 0 );

        String description = str( map, "description" );
        String runAs = str( map, "run-as" );

        // run-as is the principal in whose name the pipeline
        // executes — fixed and declared, with a fresh session per run.
        // The user-event trigger needs none: it runs in the name of
        // the user who caused the change (that user's session).
        if ( kind.equals( "on-field-change" ) ) {
            // Of the four kinds, only on-field-change forbids run-as; the other three require it.
            if ( runAs != null ) {
                throw new IllegalArgumentException(
                    "Trigger '" + id + "': on-field-change runs in the " +
                        "name of the user who caused the change — " +
                        "'run-as' is not allowed" );
            }
        } else if ( runAs == null ) {
            throw new IllegalArgumentException(
                "Trigger '" + id + "' (" + kind + ") requires 'run-as:' — " +
                    "a fixed principal with a fresh session per run" );
        }

        // The event body must be a map, so timed: "0 * * * *" fails here because the value is a
        // string, not a map with cron.
        Map< String, Object > def = map( map, kind, id );

        // The default branch handles on-api-call, because the check above leaves only the four
        // listed kinds.
        switch ( kind ) {

            case "timed": {

                checkKeys( "timed in trigger", id, def, "cron" );

                String cron = str( def, "cron" );
                if ( cron == null ) {
                    throw new IllegalArgumentException(
                        "Trigger '" + id + "': timed requires 'cron:'" );
                }

                return ViaTrigger.timed(
                    id, description, cron, runAs, pipeline );

            }

            case "on-field-change": {

                checkKeys( "on-field-change in trigger", id, def,
                    "type", "field", "from", "to" );

                String type = str( def, "type" );
                String field = str( def, "field" );

                if ( type == null || field == null ) {
                    throw new IllegalArgumentException(
                        "Trigger '" + id + "': on-field-change requires " +
                            "'type:' and 'field:'" );
                }

                // from and to are optional and passed as null when absent.
                return ViaTrigger.onFieldChange( id, description, type, field,
                    str( def, "from" ), str( def, "to" ), pipeline );

            }

            case "on-file-change": {

                checkKeys( "on-file-change in trigger", id, def,
                    "path", "events" );

                String path = str( def, "path" );
                if ( path == null ) {
                    throw new IllegalArgumentException(
                        "Trigger '" + id + "': on-file-change requires " +
                            "'path:'" );
                }

                // events stays null when the key is absent, but becomes an empty list for events:
                // [], so the factory can tell the two apart.
                List< String > events = null;
                Object ev = def.get( "events" );
                if ( ev != null ) {
                    if ( !( ev instanceof List ) ) {
                        throw new IllegalArgumentException(
                            "Trigger '" + id + "': 'events' must be a list, " +
                                "got " + typeName( ev ) );
                    }
                    events = new ArrayList<>();
                    for ( Object e : ( List< Object > ) ev ) {
                        // String.valueOf turns non-string scalars into text before the name check;
                        // duplicate names pass and are kept.
                        String event = String.valueOf( e );
                        if ( !event.equals( "created" )
                                && !event.equals( "changed" )
                                && !event.equals( "deleted" ) ) {
                            throw new IllegalArgumentException(
                                "Trigger '" + id + "': unknown event '" +
                                    event + "'. Known events: created, " +
                                    "changed, deleted" );
                        }
                        events.add( event );
                    }
                }

                return ViaTrigger.onFileChange(
                    id, description, path, events, runAs, pipeline );

            }

            default: {

                checkKeys( "on-api-call in trigger", id, def, "name" );

                String name = str( def, "name" );
                if ( name == null ) {
                    throw new IllegalArgumentException(
                        "Trigger '" + id + "': on-api-call requires 'name:'" );
                }

                return ViaTrigger.onApiCall(
                    id, description, name, runAs, pipeline );

            }

        }

    }


    /**
     * Checks each state binding (pipeline first, then circle), each trigger's pipeline, and the
     * notify circles of every pipeline operation; the first failure throws.
     */
    private static void validateReferences( ViaModel model ) {

        for ( ViaState state : model.getStates() ) {

            for ( DecisionBinding binding : state.getBindings() ) {

                if ( model.getPipeline( binding.pipelineId ) == null ) {
                    throw new IllegalArgumentException(
                        "State '" + state.getId() + "' decision '" +
                            binding.caption + "' references unknown pipeline '" +
                            binding.pipelineId + "'" );
                }

                if ( model.getCircle( binding.circleId ) == null ) {
                    throw new IllegalArgumentException(
                        "State '" + state.getId() + "' decision '" +
                            binding.caption + "' references unknown circle '" +
                            binding.circleId + "'" );
                }

            }

        }

        for ( ViaTrigger trigger : model.getTriggers() ) {

            if ( model.getPipeline( trigger.pipelineId ) == null ) {
                throw new IllegalArgumentException(
                    "Trigger '" + trigger.getId() + "' references unknown " +
                        "pipeline '" + trigger.pipelineId + "'" );
            }

        }

        for ( ViaPipeline pipeline : model.getPipelines() ) {
            for ( Operation op : pipeline.getOperations() ) {
                validateOperationReferences( model, pipeline, op );
            }
        }

    }


    private static void validateOperationReferences(
            ViaModel model, ViaPipeline pipeline, Operation op ) {

        // Only Notify carries a circle reference; a null circle is allowed here, as with a mail
        // notify.
        if ( op instanceof Operation.Notify ) {

            String circleId = ( (Operation.Notify) op ).circle;

            if ( circleId != null
                    && model.getCircle( circleId ) == null ) {
                throw new IllegalArgumentException(
                    "Pipeline '" + pipeline.getId() + "': notify references " +
                        "unknown circle '" + circleId + "'" );
            }

        }

        // Follows the on-error chain so that circles named inside fallbacks are checked too.
        if ( op.onError != null ) {
            validateOperationReferences( model, pipeline, op.onError );
        }

    }


    // ---- helpers ----


    @SuppressWarnings( "unchecked" )
    private static Map< String, Object > map(
            Map< String, Object > parent, String key, String triggerId ) {

        // Used only for trigger event bodies, which is why the error names a trigger; a key
        // present with a null value reports "got null".
        Object value = parent.get( key );
        if ( !( value instanceof Map ) ) {
            throw new IllegalArgumentException(
                "Trigger '" + triggerId + "': '" + key + "' must be a map, " +
                    "got " + typeName( value ) );
        }

        return ( Map< String, Object > ) value;

    }


    /**
     * Absent keys and explicit YAML nulls both give null; any other value goes through
     * String.valueOf, so cron: 5 becomes "5" and a nested map becomes its toString text.
     */
    private static String str( Map< String, Object > map, String key ) {
        Object value = map.get( key );
        return value == null ? null : String.valueOf( value );
    }


    /**
     * Rejects keys that are not in the expected set — a typo
     * fails fast when the model is loaded.
     */
    private static void checkKeys(
            String what, String name,
            Map< String, Object > map, String... allowed ) {

        // The set is rebuilt on each call. The first offending key in the map's iteration order is
        // reported, and the known keys are listed in HashSet order, not in the order given.
        Set< String > allowedSet = new HashSet<>(
            Arrays.asList( allowed ) );

        for ( String key : map.keySet() ) {
            if ( !allowedSet.contains( key ) ) {
                throw new IllegalArgumentException(
                    "Unknown key '" + key + "' in " + what +
                        ( name == null || name.isEmpty()
                            ? "" : " '" + name + "'" ) +
                        ". Known keys: " + allowedSet );
            }
        }

    }


    /**
     * Used only for error text: lists and maps get a readable phrase, null prints as "null", and
     * other values print their simple class name, such as String.
     */
    private static String typeName( Object o ) {
        if ( o instanceof List ) return "a list";
        if ( o instanceof Map ) return "a map";
        return o == null ? "null" : o.getClass().getSimpleName();
    }


}
