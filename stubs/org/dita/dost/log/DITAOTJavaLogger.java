/*
 * Stand-in for the DITA-OT host program's Java logger, which cannot be had here in the form the
 * plug-ins call. It holds only the members that they call, and is left out of the jar.
 */
package org.dita.dost.log;

public class DITAOTJavaLogger {

	public void error(String msg, Throwable t) {
		System.err.println("[ERROR] " + msg);
		t.printStackTrace();
	}
}
