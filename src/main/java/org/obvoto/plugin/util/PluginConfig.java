/*
 * Holds the plugin's name and its icon file name as constants.
 */
package org.obvoto.plugin.util;

public class PluginConfig {

	public static final String PLUGIN_NAME = "obvoto";
	public static final String ICON = "obvoto_16x16.png";
}
