/*
 * Immutable link from a state to a pipeline, with a caption and a circle id;
 * ViaModel.getStatesBoundTo matches on pipelineId.
 */
package com.cyteto.via.model;

public class DecisionBinding {

  public final String caption;
  public final String circleId;
  public final String pipelineId;

  public DecisionBinding( String caption, String circleId, String pipelineId ) {
    this.caption = caption;
    this.circleId = circleId;
    this.pipelineId = pipelineId;
  }

}
