/*
 * Checks that GenerateMapTask writes a map with one topicref, titled from its topic's title, and
 * refuses to run without all four attributes. The expected topicref names guide.xml, the listed
 * topic with the same base name as guide.ditamap.
 */
package com.vellevex.xhtmls.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateMapTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesMapOfTheMainTopic() throws Exception {
		File temp = tmp.newFolder("temp");
		// other.xml is listed but has no file on disk.
		Files.write(new File(temp, "fullditatopic.list").toPath(), "other.xml\nguide.xml\n".getBytes());
		Files.write(new File(temp, "guide.xml").toPath(), ("<topic id='g'><title>Guide &amp; <b>more</b> help</title>"
				+ "<body><section><title>Second</title></section></body></topic>").getBytes(StandardCharsets.UTF_8));
		Project project = new Project();
		project.init();
		project.setProperty("dita.temp.dir", temp.getPath());
		GenerateMapTask task = new GenerateMapTask();
		task.setProject(project);
		task.setOutputFile(temp.getPath() + "/guide.ditamap");
		task.setDtdFile("/dtd/map.dtd");
		task.setDitaTempDir(temp.getPath());
		task.setFullditatopiclist("other.xml,guide.xml");

		task.execute();

		// The navtitle keeps the title's text with the <b> markup dropped and the & escaped again,
		// and the section title is not used. The DOCTYPE's system id is the dtdFile with "file:"
		// in front.
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"file:/dtd/map.dtd\">\n"
				+ "<map>\n"
				+ "<topicref href=\"guide.xml\" scope=\"local\" navtitle=\"Guide &amp; more help\"/>\n"
				+ "</map>\n", new String(Files.readAllBytes(new File(temp, "guide.ditamap").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void topicListIsRequired() {
		GenerateMapTask task = new GenerateMapTask();
		task.setOutputFile("guide.ditamap");
		task.setDtdFile("map.dtd");
		task.setDitaTempDir("temp");
		try {
			task.execute();
			fail();
		} catch (BuildException e) {
			// The message is expected word for word.
			assertEquals("outputFile, dtdFile, ditaTempDir, fullditatopiclist attributes is required", e.getMessage());
		}
	}
}
