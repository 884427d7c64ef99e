package com.torberel.core.file;

import java.io.File;
import java.util.Collection;

/**
 * Told by a <code>FolderWatcher</code> when files appear in or vanish from
 * its folder. The names are relative to the folder.
 */
public interface FolderListener {

    public void filesAdded(File folder, Collection fileNames);

    public void filesRemoved(File folder, Collection fileNames);
}
