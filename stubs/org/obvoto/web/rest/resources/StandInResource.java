package org.obvoto.web.rest.resources;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

/**
 * Stand-in for the product's web layer behind a resource whose real work no served package does: its one
 * GET answers the resource's name and the user the request ran as.
 */
public class StandInResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> answer() {
        Map<String, String> answer = new LinkedHashMap<String, String>();
        answer.put("resource", getClass().getSimpleName());
        answer.put("user", PentahoSessionHolder.getSession().getName());
        return answer;
    }
}
