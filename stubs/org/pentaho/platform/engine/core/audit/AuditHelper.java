package org.pentaho.platform.engine.core.audit;

import org.pentaho.platform.api.engine.ILogger;

/**
 * Stand-in for the Pentaho server's audit log: each row is printed as one line to standard output.
 */
public class AuditHelper {

    public static void audit(String sessionId, String userName, String actionName, String objectName,
                             String processId, String messageType, String instanceId, String message,
                             float duration, ILogger logger) {
        System.out.println("audit: " + String.join("\t", sessionId, userName, actionName, objectName, processId,
                messageType, instanceId, String.valueOf(message).replace('\n', ' '), String.valueOf(duration)));
    }
}
