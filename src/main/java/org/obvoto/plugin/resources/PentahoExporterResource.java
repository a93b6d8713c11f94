/*
 * Exposes the inherited ExporterResource methods under a per-username export path.
 */
package org.obvoto.plugin.resources;

import javax.ws.rs.Path;

import org.obvoto.web.rest.resources.ExporterResource;

@Path("/obvoto/api/{username}/export")
public class PentahoExporterResource extends ExporterResource {

}
