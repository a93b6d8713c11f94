/*
 * Exposes the inherited StatisticsResource methods at a fixed statistics API path.
 */
package org.obvoto.plugin.resources;

import javax.ws.rs.Path;

import org.obvoto.web.rest.resources.StatisticsResource;

@Path("/obvoto/api/statistics")
public class PentahoStatisticsResource extends StatisticsResource{

}
