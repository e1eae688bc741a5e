/*
 * Runs both GetTempDirTask classes with the same properties. Each is expected to store the folder
 * of user.input.file, ending in '/', in the property named through setditaTempDirProperty, or an
 * empty string for a bare file name.
 */
package com.vellevex.webhelp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Test;

/** W1 and X2: the webhelp and the xhtmls GetTempDirTask. */
public class GetTempDirTasksTest {

	private String run(Task task, String userInputFile) {
		Project project = new Project();
		project.init();
		project.setProperty("user.input.file", userInputFile);
		// This name differs in case from the file in user.input.file, and the expected folder is
		// the same.
		project.setProperty("dita.input.filename", "map.ditamap");
		task.setProject(project);
		task.execute();
		return project.getProperty("temp.dir");
	}

	@Test
	public void webhelpTempDir() {
		GetTempDirTask task = new GetTempDirTask();
		task.setditaTempDirProperty("temp.dir");
		assertEquals("/w/docs/", run(task, "/w/docs/Map.ditamap"));
		assertEquals("", run(task, "map.ditamap"));
	}

	@Test
	public void xhtmlsTempDir() {
		com.vellevex.xhtmls.tasks.GetTempDirTask task = new com.vellevex.xhtmls.tasks.GetTempDirTask();
		task.setditaTempDirProperty("temp.dir");
		assertEquals("/w/docs/", run(task, "/w/docs/Map.ditamap"));
		assertEquals("", run(task, "map.ditamap"));
	}

	@Test
	public void propertyNameIsRequired() {
		// Left without a property name, each task must fail with the same message.
		for (Task task : new Task[] { new GetTempDirTask(), new com.vellevex.xhtmls.tasks.GetTempDirTask() }) {
			try {
				run(task, "/w/docs/Map.ditamap");
				fail();
			} catch (BuildException e) {
				assertEquals("ditaTempDirProperty attribute is required", e.getMessage());
			}
		}
	}
}
