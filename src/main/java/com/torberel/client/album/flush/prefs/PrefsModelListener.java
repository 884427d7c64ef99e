/*
 * Callback that a PrefsModel invokes after setPreference stores a changed value.
 */
package com.torberel.client.album.flush.prefs;

public interface PrefsModelListener {

	void preferenceChanged(String prefKey, Object newValue);
}
