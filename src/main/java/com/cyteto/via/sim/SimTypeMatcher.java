/*
 * Decides type matches for simulator resources: the wildcard * matches any SimResource, any other
 * type must match exactly, and a resource that is not a SimResource never matches.
 */
package com.cyteto.via.sim;

import com.cyteto.argus.Resource;
import com.cyteto.argus.TypeMatcher;

public class SimTypeMatcher implements TypeMatcher {

  @Override
  public boolean matches( String type, Resource resource ) {
    if ( !( resource instanceof SimResource ) ) {
      return false;
    }
    return type.equals( "*" )
        || type.equals( ( (SimResource) resource ).getType() );
  }

}
