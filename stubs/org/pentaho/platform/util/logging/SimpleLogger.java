package org.pentaho.platform.util.logging;

import org.pentaho.platform.api.engine.ILogger;

/**
 * Stand-in for the Pentaho server's plain logger, named after its caller.
 */
public class SimpleLogger implements ILogger {

    private final String name;

    public SimpleLogger(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
