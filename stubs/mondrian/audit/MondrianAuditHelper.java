package mondrian.audit;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Mondrian's audit callback, the five methods that it calls on the platform's helper.
 */
public interface MondrianAuditHelper {

    UUID startAudit(String processId, String actionName, String objectName, String userSession,
                    String sessionId, String message, Object logger);

    void endAudit(String processId, String actionName, String objectName, String userSession,
                  String sessionId, Object logger, long start, UUID uuid, long end);

    void endAudit(String processId, String actionName, String objectName, String userSession,
                  String sessionId, String message, Object logger, long start, UUID uuid, long end);

    Map<String, Object> startAudit(String processId, String operate);

    void endAudit(Map<String, Object> msg);
}
