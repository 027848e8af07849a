/*
 * Immutable pipeline definition: an id, a description, an optional fixed resource reference and
 * the ordered operations to run. ViaModel stores it by id, and states reach it through
 * DecisionBinding.pipelineId.
 */
package com.cyteto.via.model;

import java.util.Collections;
import java.util.List;

public class ViaPipeline {

  /**
   * Pair of type and name that identifies one resource.
   */
  public static class ResourceRef {
    public final String type;
    public final String name;
    public ResourceRef( String type, String name ) {
      this.type = type;
      this.name = name;
    }
  }

  private final String id;
  private final String description;
  private final ResourceRef fixedResource;
  private final List<Operation> operations;


  public ViaPipeline( String id, String description, ResourceRef fixedResource,
      List<Operation> operations ) {
    this.id = id;
    this.description = description;
    this.fixedResource = fixedResource;
    // Read-only view over the caller's list, not a copy; a null list throws here.
    this.operations = Collections.unmodifiableList( operations );
  }


  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public ResourceRef getFixedResource() {
    return fixedResource;
  }

  public List<Operation> getOperations() {
    return operations;
  }

}
