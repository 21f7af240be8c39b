/*
 * Keeps one list of EditablePath by reference between a store and a later read.
 */
package de.garbenor.farmpilot.app.utils;

import de.garbenor.farmpilot.app.tasks.taskfieldedit.EditablePath;

import java.util.List;

public class Clipboard {

	/**
	 * Null until storePathes is called; each store replaces the previous list.
	 */
	List<EditablePath> editablePaths;

	public void storePathes(List<EditablePath> paths) {
		this.editablePaths = paths;
	}

	public List<EditablePath> getStoredPathes() {
		return editablePaths;
	}
}
