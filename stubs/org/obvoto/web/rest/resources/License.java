package org.obvoto.web.rest.resources;

import javax.ws.rs.GET;
import javax.ws.rs.core.Response;

/**
 * Stand-in for the product's licence resource: no licence can be had here, so it always refuses (403).
 */
public class License {

    @GET
    public Response check() {
        return Response.status(Response.Status.FORBIDDEN).build();
    }
}
