/*
 * Writes timed start and end events to the platform audit log through the Mondrian audit hook. The
 * map-based startAudit reads the current platform session, writes an instance_start event under a
 * fresh UUID, and returns a map with that UUID, the start time, user, session id, operation and
 * process id. The map-based endAudit reads those keys back and writes the matching instance_end
 * event with the elapsed seconds. Failed audit writes are logged as warnings and not thrown.
 */
package org.obvoto.plugin.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import mondrian.audit.MondrianAuditHelper;

import org.pentaho.platform.api.engine.ILogger;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.audit.AuditHelper;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.util.logging.SimpleLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PentahoAuditHelper implements MondrianAuditHelper{
    private static final Logger log = LoggerFactory
            .getLogger(PentahoAuditHelper.class);

    @Override
    public UUID startAudit(String processId,
                           String actionName,
                           String objectName,
                           String userSession,
                           String sessionId,
                           String message,
                           Object logger) {
        // The same UUID tags both the start and end events; the objectName argument is always
        // replaced by a fixed service class name.
        UUID uuid = UUID.randomUUID();
        objectName = "com.datafor.plugin.api.PentahoPlatformService";
        try {
            // The start event has a duration of 0; a logger that is not an ILogger makes the cast
            // throw, which the catch turns into a null return.
            AuditHelper.audit(sessionId, userSession, actionName, objectName, processId, "instance_start", uuid.toString(), message, 0, (ILogger) logger);
        } catch (Exception e) {
            log.warn("Exception while writing to audit log. Returning null as audit event ID but will continue execution ", e);
            // A null id makes the map-based endAudit skip the end event.
            return null;
        }

        return uuid;
    }

    @Override
    public void endAudit(String processId,
                         String actionName,
                         String objectName,
                         String userSession,
                         String sessionId,
                         Object logger, long start, UUID uuid, long end) {
        objectName = "com.datafor.plugin.api.PentahoPlatformService";
        // Passes a null message; the callee overwrites objectName again.
        endAudit(processId, actionName, objectName, userSession, sessionId,
                null, logger, start, uuid, end);
    }

    @Override
    public void endAudit(String processId,
                         String actionName,
                         String objectName,
                         String userSession,
                         String sessionId,
                         String message,
                         Object logger, long start, UUID uuid, long end) {
        objectName = "com.datafor.plugin.api.PentahoPlatformService";

        try {
            // Duration is in seconds: start 1000 and end 3500 give (3500 - 1000) / 1000f = 2.5.
            AuditHelper.audit(sessionId, userSession, actionName, objectName, processId, "instance_end", uuid.toString(), message, ((end - start) / 1000f), (ILogger) logger);
        } catch (Exception e) {
            log.warn("Exception while writing to audit log. Returning null as audit event ID but will continue execution ", e);
        }

    }

    @Override
    public Map<String, Object> startAudit(String processId, String operate) {
        long start = System.currentTimeMillis();

        // A current platform session is required; its name and id become the audit user and
        // session id.
        IPentahoSession pentahoSession = PentahoSessionHolder.getSession();
        String username = pentahoSession.getName();
        String id = pentahoSession.getId();

        Map<String, String> logelements = new HashMap<String, String>();
        Map<String, Object> msg = new HashMap<String, Object>();
        UUID uuid = startAudit(processId, operate, this.getClass().getName(), username, id, createLogEntry(logelements), getLogger());

        // endAudit(Map) reads exactly these keys back; uuid is null if the start write failed.
        msg.put("start", start);
        msg.put("username", username);

        msg.put("uuid", uuid);
        msg.put("operate", operate);
        msg.put("processId", processId);
        msg.put("id", id);

        return msg;
    }

    @Override
    public void endAudit(Map<String, Object> msg) {
        String username = (String) msg.get("username");
        String operate = (String) msg.get("operate");
        String processId = (String) msg.get("processId");
        UUID uuid = (UUID) msg.get("uuid");
        String id = (String) msg.get("id");
        // A missing start entry throws NullPointerException when it is unboxed.
        long start = (long) msg.get("start");

        Map<String, String> logelements = new HashMap<String, String>();
        if (uuid != null) {
            long end = System.currentTimeMillis();
            endAudit(processId, operate, this.getClass().getName(), username, id, createLogEntry(logelements), getLogger(), start, uuid, end);
        }
    }

    /**
     * Appends each entry as key:value plus a newline, in the map's iteration order, and removes
     * it, so the caller's map ends up empty; {a=1} gives "a:1\n".
     */
    public String createLogEntry(Map<String, String> elements) {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = elements.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            sb.append(pair.getKey()).append(":").append(pair.getValue()).append("\n");
            it.remove(); // avoids a ConcurrentModificationException
        }

        return sb.toString();
    }

    /**
     * Builds a new SimpleLogger, named after this class, on every call.
     */
    private SimpleLogger getLogger() {
        return new SimpleLogger(PentahoAuditHelper.class.getName());
    }

}
