/*
 * Builds a temp folder with topics, a map and an index XML, and points GenerateWebhelpTask at them
 * in setUp. The checks cover the three script files it writes: toc_data.js for the navigation
 * tree, search_data.js for full-text search, and index_data.js from the index through the XSL.
 * Each test writes only its own map and topics before execute.
 */
package com.vellevex.webhelp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateWebhelpTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private GenerateWebhelpTask task;

	private void write(String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	private void topic(String name, String title, String text) throws IOException {
		write(name, "<topic id='t' class='- topic/topic '><title class='- topic/title '>" + title + "</title>"
				+ "<body class='- topic/body '><p class='- topic/p '>" + text + "</p></body></topic>");
	}

	private static String ref(String href, String attributes, String content) {
		// attributes goes in as it is, so it needs a leading space when not empty.
		return "<topicref href='" + href + "' class='- map/topicref '" + attributes + ">" + content + "</topicref>";
	}

	@Before
	public void setUp() throws IOException {
		dir = tmp.newFolder("temp");
		Project project = new Project();
		project.init();
		task = new GenerateWebhelpTask();
		task.setProject(project);
		task.setDitaTempDir(dir.getPath());
		task.setDitaMap(new File(dir, "help.ditamap").getPath());
		task.setHtmlExt(".html");
		task.setOutputFolder(dir.getPath());
		task.setEclipseIndexFile(new File(dir, "index.xml").getPath());
		// With an empty tempPathExt the pages are expected at the href with .dita swapped for
		// .html, so "a.dita" gives "a.html".
		task.setTempPathExt("");
		// The XSL path is relative to the working folder, so these tests expect to run from the
		// project root.
		task.setIndexXmlToJSArrayXSL(new File("src/main/xsl/indexXmlToJSArray.xsl").getAbsolutePath());
		// Quotes in keyword and title exercise escaping. B sits under two entries, so it must
		// appear twice in the output.
		write("index.xml", "<index><entry keyword='say \"hi\"'><topic href='a.html' title='A \"b\"'/><topic href='b.html' title='B'/></entry>"
				+ "<entry keyword='two'><topic href='b.html' title='B'/></entry></index>");
	}

	@Test
	public void writesTocSearchAndIndexData() throws Exception {
		topic("a.dita", "A", "Red apples, red-wine.");
		topic("b.dita", "B", "Green apples");
		topic("c.dita", "C", "Blue");
		write("help.ditamap", "<map class='- map/map '><title class='- topic/title '>My help</title>"
				+ ref("a.dita", " navtitle='Alpha'",
						ref("b.dita", "", "<topicmeta class='- map/topicmeta '><navtitle class='- topic/navtitle '>Beta</navtitle></topicmeta>")
						+ ref("hidden.dita", " navtitle='Hidden' toc='no'", ref("c.dita", " navtitle='Under hidden'", "")))
				+ "<topichead navtitle='Head' class='+ map/topicref mapgroup-d/topichead '>"
				+ ref("c.dita", "", "<topicmeta class='- map/topicmeta '><linktext class='- map/linktext '>Gamma</linktext></topicmeta>")
				+ "</topichead>"
				+ "<reltable class='- map/reltable '><relrow class='- map/relrow '><relcell class='- map/relcell '>"
				+ ref("b.dita", " navtitle='Related'", "") + "</relcell></relrow></reltable></map>");

		task.execute();

		// Hidden and its child drop out with toc='no', and the reltable adds nothing. The
		// topichead gives null for its missing href, titles come from the navtitle attribute,
		// topicmeta navtitle or linktext, and gInitURL is the first page.
		assertEquals("var gTocFiles = [\n"
				+ "[\"Alpha\",\"a.html\",\n"
				+ "[\"Beta\",\"b.html\"]\n"
				+ "],[\"Head\",null,\n"
				+ "[\"Gamma\",\"c.html\"]\n"
				+ "]];\n"
				+ "var gInitURL = \"a.html\";\n"
				+ "var gMapTitle = \"My help\";\n", read("toc_data.js"));

		String search = read("search_data.js");
		// Each page appears once, in map order, though b.dita and c.dita are each referenced
		// twice.
		assertTrue(search, search.contains("var gSearchFiles = [\n\"a.html\",\n\"b.html\",\n\"c.html\"\n];"));
		assertTrue(search, search.contains("var gSearchTitles = [\n\"\\\"Alpha\\\"\",\n\"\\\"Beta\\\"\",\n\"\\\"Gamma\\\"\"\n];"));
		// Words are lower-cased and split at punctuation and hyphens, so "red-wine" gives red and
		// wine. The numbers index gSearchFiles, so apples sits in a.html and b.html.
		assertTrue(search, search.contains("[\"apples\",[0,1]]"));
		assertTrue(search, search.contains("[\"red\",[0]]"));
		assertTrue(search, search.contains("[\"wine\",[0]]"));
		assertTrue(search, search.contains("[\"blue\",[2]]"));

		// Each keyword row has an empty href, and each topic under it follows, indented by three
		// spaces.
		assertEquals("var gIndexData = [\n"
				+ "[\"say \\\"hi\\\"\", \"\"]\n"
				+ ",[\"   A \\\"b\\\"\", \"a.html\"]\n"
				+ ",[\"   B\", \"b.html\"]\n"
				+ ",[\"two\", \"\"]\n"
				+ ",[\"   B\", \"b.html\"]\n"
				+ "];\n", read("index_data.js"));
	}

	@Test
	public void takesFileUrisAndQuotedTitles() throws Exception {
		topic("a.dita", "A", "text");
		write("help.ditamap", "<map class='- map/map '>" + ref("a.dita", "",
				"<topicmeta class='- map/topicmeta '><navtitle class='- topic/navtitle '>Say \"hi\"</navtitle></topicmeta>") + "</map>");
		task.setEclipseIndexFile(new File(dir, "index.xml").toURI().toString());

		task.execute();
		String search = read("search_data.js");
		// The quotes of the navtitle are escaped inside the quotes that wrap each title.
		assertTrue(search, search.contains("var gSearchTitles = [\n\"\\\"Say \\\"hi\\\"\\\"\"\n];"));

		task.setIndexXmlToJSArrayXSL(new File("src/main/xsl/indexXmlToJSArray.xsl").getAbsoluteFile().toURI().toString());
		// Deleting index_data.js first proves that the second run, with the XSL given as a file
		// URI, wrote it anew.
		new File(dir, "index_data.js").delete();
		task.execute();
		assertTrue(read("index_data.js").startsWith("var gIndexData = [\n[\"say"));
	}

	@Test
	public void missingIndexFileFailsTheBuild() throws Exception {
		topic("a.dita", "A", "text");
		write("help.ditamap", "<map class='- map/map '>" + ref("a.dita", " navtitle='A'", "") + "</map>");
		new File(dir, "index.xml").delete();
		try {
			task.execute();
			fail();
		} catch (BuildException e) {
			assertEquals("Webhelp index file build error", e.getMessage());
		}
	}
}
