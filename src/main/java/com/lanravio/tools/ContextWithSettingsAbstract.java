/*
 * Mirrors a subclass-supplied map of integer-keyed settings into the private SharedPreferences
 * file named by getAppName, and back. restoreSettings replaces each map value with the stored one,
 * using the current value as the default, so the map's existing values decide both which keys are
 * read and with which type; storeSettings writes every entry through one editor, commits, then
 * broadcasts the subclass's update Intent. getObject and putObject pick the typed accessor from
 * the value's runtime class, and any other class is kept as its toString text.
 */
package com.lanravio.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Make your own subclass extending this, implementing getProperties and adding
 * fields for each properties and accessors to manage the data.<br />
 * 
 * Abstraction of the settings retriever and perister.<br />
 * Derivate from this class with settings adapted for yourpreferences.
 * 
 * 
 */
public abstract class ContextWithSettingsAbstract extends ContextWrapper implements ContextWithSettings,
		ContextWithName {

	public ContextWithSettingsAbstract(Context base) {
		super(base);
	}

	public final void restoreSettings() {
		HashMap<Integer, Object> properties = getProperties();
		SharedPreferences settings = getSharedPreferences(getAppName(), MODE_PRIVATE);
		// Putting a new value for a key already in the map does not change its structure, so
		// updating entries while iterating over entrySet is allowed.
		for (Map.Entry<Integer, Object> propertie : properties.entrySet()) {
			Integer ref = propertie.getKey();
			// Keys become decimal strings, e.g. key 3 is read as "3", matching the String.valueOf
			// used when storing.
			properties.put(ref, getObject(settings, "" + ref, propertie.getValue()));
		}
	}

	public final void storeSettings() {
		HashMap<Integer, Object> properties = getProperties();
		SharedPreferences settings = getSharedPreferences(getAppName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		for (Map.Entry<Integer, Object> propertie : properties.entrySet()) {
			String ref = String.valueOf(propertie.getKey());
			putObject(editor, ref, propertie.getValue());
		}
		editor.commit();
		sendBroadcast(getIntentToSendWhenUpdated());
	}

	private Object getObject(SharedPreferences settings, String ref, Object obj) {
		Object result = null;
		if (obj instanceof Boolean) {
			result = new Boolean(settings.getBoolean(ref, (Boolean) obj));
		} else if (obj instanceof Float) {
			result = new Float(settings.getFloat(ref, (Float) obj));
		} else if (obj instanceof Integer) {
			result = new Integer(settings.getInt(ref, (Integer) obj));
		} else if (obj instanceof Long) {
			result = new Long(settings.getLong(ref, (Long) obj));
		} else {
			// Such an entry holds a String after a restore, whatever its type was before.
			result = settings.getString(ref, obj.toString());
		}

		return result;
	}

	private void putObject(SharedPreferences.Editor editor, String ref, Object obj) {
		if (obj instanceof Boolean) {
			editor.putBoolean(ref, (Boolean) obj);
		} else if (obj instanceof Float) {
			editor.putFloat(ref, (Float) obj);
		} else if (obj instanceof Integer) {
			editor.putInt(ref, (Integer) obj);
		} else if (obj instanceof Long) {
			editor.putLong(ref, (Long) obj);
		} else {
			editor.putString(ref, obj.toString());
		}
	}

}
