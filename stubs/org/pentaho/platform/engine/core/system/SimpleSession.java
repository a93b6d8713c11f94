package org.pentaho.platform.engine.core.system;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.platform.api.engine.IPentahoSession;

/**
 * Stand-in for the Pentaho server's session class: a name, an id and attributes.
 */
public class SimpleSession implements IPentahoSession {

    private final String name;
    private final String id;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public SimpleSession(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    public synchronized void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public synchronized void destroy() {
        attributes.clear();
    }
}
