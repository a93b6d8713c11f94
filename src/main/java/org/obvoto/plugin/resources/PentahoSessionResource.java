/*
 * Exposes the inherited SessionResource methods at a fixed session API path.
 */
package org.obvoto.plugin.resources;

import javax.ws.rs.Path;

import org.obvoto.web.rest.resources.SessionResource;

@Path("/obvoto/api/session")
public class PentahoSessionResource extends SessionResource{

}
