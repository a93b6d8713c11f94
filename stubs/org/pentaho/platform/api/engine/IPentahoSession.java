package org.pentaho.platform.api.engine;

/**
 * Stand-in for the Pentaho server's session: a signed-in user's name, id and attributes.
 */
public interface IPentahoSession {

    String SESSION_ROLES = "roles";

    String getName();

    String getId();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    void destroy();
}
