/*
 * A removal rule with two settable strings: an attribute name, and a regular expression that the
 * attribute's whole value must match.
 */
package com.vellevex.dita.cleaner;

public class CleanRule implements ICleanRule {
	
	private String attrName;
	/**
	 * DitaCleaner tests this with String.matches, so the pattern must match the entire value, not
	 * just a part of it.
	 */
	private String attrValuePattern;

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getAttrValuePattern() {
		return attrValuePattern;
	}

	public void setAttrValuePattern(String attrValuePattern) {
		this.attrValuePattern = attrValuePattern;
	}

}
