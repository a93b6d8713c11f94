/*
 * Exposes the inherited License resource methods under a per-username license path.
 */
package org.obvoto.plugin.resources;

import javax.ws.rs.Path;

import org.obvoto.web.rest.resources.License;

@Path("/obvoto/api/{username}/license")
public class PentahoLicenseResource extends License {

}
