/*
 * Contract for a rule: an attribute name and a regex its whole value must match.
 */
package com.vellevex.dita.cleaner;

public interface ICleanRule {

	public abstract String getAttrName();

	public abstract String getAttrValuePattern();

}
