package com.torberel.core.document.common;

/**
 * Told when the edits made in a document are to be kept, undone or redone.
 * Each returns true when it did so.
 */
public interface DocumentEditListener
{
	public boolean saveDocumentEdit();

	public boolean undoDocumentEdit();

	public boolean redoDocumentEdit();
}
