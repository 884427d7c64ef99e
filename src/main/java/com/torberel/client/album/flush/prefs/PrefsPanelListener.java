/*
 * Declares an interface with no methods, so implementing it adds no behaviour.
 */
package com.torberel.client.album.flush.prefs;

public interface PrefsPanelListener {
}
