/*
 * Stand-in for the DITA-OT host program's Ant invoker, which cannot be had here in the form the
 * plug-ins call. It holds only the members that they call, and is left out of the jar.
 */
package org.dita.dost.ant;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.dita.dost.util.Job;

public class ExtensibleAntInvoker {

	/**
	 * The job of the project's dita.temp.dir, made once and kept as the project's reference "job",
	 * so that the tasks of one build share it.
	 */
	public static Job getJob(Project project) {
		Job job = project.getReference("job");
		if (job == null) {
			try {
				job = new Job(new File(project.getProperty("dita.temp.dir")));
			} catch (IOException e) {
				throw new BuildException(e);
			}
			project.addReference("job", job);
		}
		return job;
	}
}
