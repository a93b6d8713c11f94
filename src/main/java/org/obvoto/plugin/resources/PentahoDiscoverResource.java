/*
 * Exposes the inherited OlapDiscoverResource methods under a per-username discover path.
 */
package org.obvoto.plugin.resources;

import javax.ws.rs.Path;

import org.obvoto.web.rest.resources.OlapDiscoverResource;

@Path("/obvoto/api/{username}/discover")
public class PentahoDiscoverResource extends OlapDiscoverResource{

}
