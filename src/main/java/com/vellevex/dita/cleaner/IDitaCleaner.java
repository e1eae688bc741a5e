package com.vellevex.dita.cleaner;

import java.io.File;

public interface IDitaCleaner {

	/**
	 * Clean source file and save the cleaned one to destination file
	 * @param filename	filename of source file
	 * @param toFilename	filename of destination file
	 * @return true if source file is cleaned, otherwise false 
	 */
	boolean clean(String filename, String toFilename);

	/**
	 * Moves the target to "<path>.bak". Returns false when it could not.
	 */
	boolean saveBackup(File cleaningTarget);

	/**
	 * Cleans the file in place. Returns false for null, missing or unchanged files.
	 */
	boolean clean(File cleaningTarget);

}
