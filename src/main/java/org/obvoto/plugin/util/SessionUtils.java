/*
 * Keeps static, thread-shared registries that map session ids to platform sessions and to Spring
 * Security authentications, and works out a user's role names. Callers store entries under a
 * session id, look them up later, and remove both entries with clearSession. Role lookups read the
 * platform session's stored roles and fall back to the current security context.
 */
package org.obvoto.plugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;

public class SessionUtils {

    // sessionId with IPentahoSession
    private static Map<String, IPentahoSession> sessionHolder = new ConcurrentHashMap<String, IPentahoSession>();
    // sessionId with authentication
    private static Map<String, Authentication> authenticationHolder = new ConcurrentHashMap<String, Authentication>();

    /**
     * ConcurrentHashMap rejects null keys and values, so a null id, session or authentication
     * throws NullPointerException.
     */
    public static void saveSession(String sessionId, IPentahoSession session, Authentication authentication) {
        sessionHolder.put(sessionId, session);
        authenticationHolder.put(sessionId, authentication);
    }

    public static void clearSession(String sessionId) {
        sessionHolder.remove(sessionId);
        authenticationHolder.remove(sessionId);
    }

    public static void saveSession(String sessionId, IPentahoSession session) {
        sessionHolder.put(sessionId, session);
    }

    /**
     * A null id returns null instead of the map's NullPointerException, and an unknown id also
     * returns null.
     */
    public static IPentahoSession gainSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return sessionHolder.get(sessionId);
    }

    public static void saveAuthentication(String sessionId, Authentication authentication) {
        // A null id is silently ignored, unlike in saveSession.
        if (sessionId == null) {
            return;
        }
        authenticationHolder.put(sessionId, authentication);
    }

    public static Authentication gainAuthentication(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return authenticationHolder.get(sessionId);
    }

    public static String[] getPlatformRolesFromSession() {
        List<String> rtn = getPlatformRolesListFromSession(PentahoSessionHolder.getSession());
        // A null role list, meaning no roles, stays null rather than becoming an empty array.
        return (rtn != null) ? rtn.toArray(new String[]{}) : null;
    }

    public static List<String> getPlatformRolesListFromSession() {
        return getPlatformRolesListFromSession(PentahoSessionHolder.getSession());
    }

    public static String[] getPlatformRolesFromSession(IPentahoSession session) {
        List<String> rtn = getPlatformRolesListFromSession(session);
        return (rtn != null) ? rtn.toArray(new String[]{}) : null;
    }

    @SuppressWarnings("unchecked")
    public static List<String> getPlatformRolesListFromSession(IPentahoSession session) {
        Collection<? extends GrantedAuthority> gAuths = null;

        // Any failure here, including a null session, is swallowed and treated like a missing
        // attribute.
        try {
            gAuths = (Collection<? extends GrantedAuthority>) session.getAttribute(IPentahoSession.SESSION_ROLES);
        } catch (Exception e) {
        }

        if (gAuths == null) {
            // Assert.state throws IllegalStateException when the thread has no authentication set.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            Assert.state(authentication != null);
            gAuths = authentication.getAuthorities();
        }

        // Stays null when there are no authorities, so callers get null rather than an empty list.
        List<String> rtn = null;
        if (gAuths != null && gAuths.size() > 0) {
            rtn = new ArrayList<String>();
            for (GrantedAuthority auth : gAuths) {
                rtn.add(auth.getAuthority());
            }
            // Natural String order makes the result independent of the authority collection's
            // order.
            Collections.sort(rtn);
        }
        return rtn;
    }
}
