package org.pentaho.platform.engine.core.system;

/**
 * Stand-in for the Pentaho server's system settings: there are none here, so each answers its default.
 */
public class PentahoSystem {

    public static String getSystemSetting(String path, String defaultValue) {
        return defaultValue;
    }
}
