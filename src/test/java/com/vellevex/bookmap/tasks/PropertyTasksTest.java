/*
 * Runs two property-rewriting tasks on a fresh Ant project and reads back the properties they set.
 */
package com.vellevex.bookmap.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Before;
import org.junit.Test;

public class PropertyTasksTest {

	private Project project;

	@Before
	public void setUp() {
		project = new Project();
		project.init();
	}

	private void run(Task task) {
		task.setProject(project);
		task.execute();
	}

	@Test
	public void escapesArgsInput() {
		project.setProperty("args.input", "my doc#1~.ditamap");
		run(new PreprocessArgsInputTask());
		// Space, '#' and '~' become %20, %23 and %7E, while letters, digits and '.' stay.
		assertEquals("my%20doc%231%7E.ditamap", project.getProperty("args.input"));
	}

	@Test
	public void setsOutputDeepPath() {
		project.setProperty("user.input.file.uri", "file:/a%20b/x.ditamap");
		run(new SetPropOutputDeepPathTask());
		// The %20 is decoded, everything after the last '/' is cut off, and the PDF image flag is
		// set.
		assertEquals("file:/a b/", project.getProperty("output-deep-path"));
		assertEquals("true", project.getProperty("copy.pdf.images.deep"));
	}

	@Test
	public void outputDeepPathStaysEmptyWithoutSeparator() {
		project.setProperty("user.input.file.uri", "x.ditamap");
		run(new SetPropOutputDeepPathTask());
		assertEquals("", project.getProperty("output-deep-path"));
		// With no '/' the path is empty and the flag is not set at all.
		assertNull(project.getProperty("copy.pdf.images.deep"));
	}
}
