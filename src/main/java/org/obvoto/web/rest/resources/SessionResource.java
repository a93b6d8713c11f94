/*
 * Reads the session bound to the current thread and returns its fields as a map for the JSON
 * provider; the LinkedHashMap keeps the keys in the order username, sessionid, roles.
 */
package org.obvoto.web.rest.resources;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.obvoto.plugin.util.SessionUtils;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

/**
 * Answers the user name, session id and sorted roles of the current Pentaho session.
 */
public class SessionResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> session() {
        // If no session is bound and getSession answers null, session.getName() on the next line
        // throws.
        IPentahoSession session = PentahoSessionHolder.getSession();
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("username", session.getName());
        answer.put("sessionid", session.getId());
        answer.put("roles", SessionUtils.getPlatformRolesListFromSession(session));
        return answer;
    }
}
