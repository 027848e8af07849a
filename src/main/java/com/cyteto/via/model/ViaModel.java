/*
 * Holds a parsed workflow definition as four registries keyed by id: circles, states, pipelines
 * and triggers. Each entry is added once, looked up by id, and listed in insertion order because
 * every map is a LinkedHashMap. getStatesBoundTo follows the state-to-pipeline links held in each
 * state's DecisionBindings in the reverse direction.
 */
package com.cyteto.via.model;

import com.cyteto.argus.base.DeclarativeCircle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ViaModel {

  private final Map<String, DeclarativeCircle> circles = new LinkedHashMap<>();

  private final Map<String, ViaState> states = new LinkedHashMap<>();
  private final Map<String, ViaPipeline> pipelines = new LinkedHashMap<>();
  private final Map<String, ViaTrigger> triggers = new LinkedHashMap<>();


  public void addCircle( DeclarativeCircle circle ) {
    // The duplicate check uses put's return value, so the new object has already replaced the
    // earlier one when the exception is thrown.
    if ( circles.put( circle.getId(), circle ) != null ) {
      throw new IllegalArgumentException( "Duplicate circle '"
          + circle.getId() + "'" );
    }
  }

  public void addState( ViaState state ) {
    if ( states.put( state.getId(), state ) != null ) {
      throw new IllegalArgumentException( "Duplicate state '"
          + state.getId() + "'" );
    }
  }

  public void addPipeline( ViaPipeline pipeline ) {
    if ( pipelines.put( pipeline.getId(), pipeline ) != null ) {
      throw new IllegalArgumentException( "Duplicate pipeline '"
          + pipeline.getId() + "'" );
    }
  }

  public void addTrigger( ViaTrigger trigger ) {
    if ( triggers.put( trigger.getId(), trigger ) != null ) {
      throw new IllegalArgumentException( "Duplicate trigger '"
          + trigger.getId() + "'" );
    }
  }


  public DeclarativeCircle getCircle( String id ) {
    return circles.get( id );
  }

  public ViaState getState( String id ) {
    return states.get( id );
  }

  public ViaPipeline getPipeline( String id ) {
    return pipelines.get( id );
  }

  public ViaTrigger getTrigger( String id ) {
    return triggers.get( id );
  }


  /**
   * Each list getter returns a fresh copy in insertion order, so callers may change the list
   * without touching the model.
   */
  public List<DeclarativeCircle> getCircles() {
    return new ArrayList<>( circles.values() );
  }

  public List<ViaState> getStates() {
    return new ArrayList<>( states.values() );
  }

  public List<ViaPipeline> getPipelines() {
    return new ArrayList<>( pipelines.values() );
  }

  public List<ViaTrigger> getTriggers() {
    return new ArrayList<>( triggers.values() );
  }


  /**
   * Scans states in insertion order and returns those with at least one binding to the pipeline;
   * the break adds a state only once, even if several of its bindings match. With no match the
   * list is empty.
   */
  public List<ViaState> getStatesBoundTo( String pipelineId ) {
    List<ViaState> result = new ArrayList<>();
    for ( ViaState state : states.values() ) {
      for ( DecisionBinding binding : state.getBindings() ) {
        if ( binding.pipelineId.equals( pipelineId ) ) {
          result.add( state );
          break;
        }
      }
    }
    return result;
  }

}
