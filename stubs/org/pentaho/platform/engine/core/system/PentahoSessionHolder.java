package org.pentaho.platform.engine.core.system;

import org.pentaho.platform.api.engine.IPentahoSession;

/**
 * Stand-in for the Pentaho server's holder of the session bound to the current thread.
 */
public class PentahoSessionHolder {

    private static final ThreadLocal<IPentahoSession> SESSION = new ThreadLocal<IPentahoSession>();

    public static IPentahoSession getSession() {
        return SESSION.get();
    }

    public static void setSession(IPentahoSession session) {
        SESSION.set(session);
    }
}
