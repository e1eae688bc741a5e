/*
 * Stand-in for the DITA-OT host program's Ant logger, which cannot be had here in the form the
 * plug-ins call. It holds only the members that they call, and is left out of the jar.
 */
package org.dita.dost.log;

import org.apache.tools.ant.Project;

public class DITAOTAntLogger {

	private final Project project;

	public DITAOTAntLogger(Project project) {
		this.project = project;
	}

	public void error(String msg) {
		project.log(msg, Project.MSG_ERR);
	}

	public void error(String msg, Throwable t) {
		project.log(msg, t, Project.MSG_ERR);
	}
}
