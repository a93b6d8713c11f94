package org.pentaho.platform.api.engine;

/**
 * Stand-in for the Pentaho server's logger type, which the audit log is handed.
 */
public interface ILogger {
}
