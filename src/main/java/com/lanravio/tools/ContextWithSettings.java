package com.lanravio.tools;

import android.content.Intent;

import java.util.HashMap;

/**
 * Maps integer keys to values. Each value's type picks how it is stored.
 */
public interface ContextWithSettings {
	public HashMap<Integer, Object> getProperties();

	/**
	 * @return Any Intent you'd like to be thrown when settings are updated
	 */
	public Intent getIntentToSendWhenUpdated();
}
