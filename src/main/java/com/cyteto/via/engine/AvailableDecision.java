/*
 * Immutable triple of a state, one of its decision bindings and the pipeline that binding names.
 * The engine builds these when it lists what a principal may run on a resource.
 */
package com.cyteto.via.engine;

import com.cyteto.via.model.DecisionBinding;
import com.cyteto.via.model.ViaPipeline;
import com.cyteto.via.model.ViaState;

/**
 * A pipeline the current user can run on a resource, derived from the state
 * the resource is a member of plus the principal's circle membership.
 */
public class AvailableDecision {

	public final ViaState state;
	public final DecisionBinding binding;
	public final ViaPipeline pipeline;


	public AvailableDecision( ViaState state, DecisionBinding binding, ViaPipeline pipeline ) {
		this.state = state;
		this.binding = binding;
		this.pipeline = pipeline;
	}


	/**
	 * The caption comes from the binding, not from the pipeline.
	 */
	public String getCaption() {
		return binding.caption;
	}

}
