/*
 * Settings that CleanerApp and DitaCleaner read while cleaning files.
 */
package com.vellevex.dita.cleaner;

public interface ICleanerConfig {

	boolean isLogging();

	boolean isBackup();

	String[] getFileExtensions();

	ICleanRule[] getCleanRules();

	boolean isPrettyPrint();

}
