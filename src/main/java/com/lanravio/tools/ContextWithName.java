/*
 * Exposes an application name, used as a settings context's preferences file name.
 */
package com.lanravio.tools;

public interface ContextWithName {

	public String getAppName();
}
