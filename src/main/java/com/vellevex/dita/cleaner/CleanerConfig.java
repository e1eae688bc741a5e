/*
 * Bean-style holder for cleaner settings, filled through setters from the Spring config: the clean
 * rules, the file extensions, and the backup, logging and pretty-print flags. Each getter builds a
 * new array from its stored list, and returns an empty array instead of null when the setter was
 * never called.
 */
package com.vellevex.dita.cleaner;

import java.util.Arrays;
import java.util.List;

public class CleanerConfig implements ICleanerConfig {
	
	private List<ICleanRule> cleanRules;
	private List<String> fileExtensions;
	private boolean backup;
	private boolean logging;

	/* (non-Javadoc)
	 * @see com.vellevex.dita.cleaner.ICleanerConfig#getCleanRules()
	 */
	public ICleanRule[] getCleanRules() {
		if(cleanRules == null){
			return new ICleanRule[0];
		}
		return cleanRules.toArray(new ICleanRule[0]);
	}

	/* (non-Javadoc)
	 * @see com.vellevex.dita.cleaner.ICleanerConfig#getFileExtensions()
	 */
	public String[] getFileExtensions() {
		if(fileExtensions == null){
			return new String[0];
		}
		return fileExtensions.toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see com.vellevex.dita.cleaner.ICleanerConfig#isBackup()
	 */
	public boolean isBackup() {
		return backup;
	}

	/* (non-Javadoc)
	 * @see com.vellevex.dita.cleaner.ICleanerConfig#isLogging()
	 */
	public boolean isLogging() {
		return logging;
	}
	
	/**
	 * Arrays.asList wraps the given array without copying it, so later changes to that array show
	 * through; passing a null array throws.
	 */
	public void setCleanRules(ICleanRule[] cleanRules){
		this.cleanRules = Arrays.asList(cleanRules);
	}
	
	public void setFileExtensions(String[] fileExtensions){
		this.fileExtensions = Arrays.asList(fileExtensions);
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	/**
	 * Defaults to false, so saved output is not reformatted unless the config turns it on.
	 */
	private boolean prettyPrint=false;
	
	public boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}
	

}
