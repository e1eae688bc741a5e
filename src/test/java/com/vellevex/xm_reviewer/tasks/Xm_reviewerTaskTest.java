/*
 * Runs Xm_reviewerTask on a temp dir laid out as DITA-OT leaves it and checks the review paragraph
 * put at the start of each topic body. setUp writes a file list, a map and topics a and b, and
 * sets the Ant properties the task reads. Tests may overwrite these before run(), which makes a
 * new task on the shared Project.
 */
package com.vellevex.xm_reviewer.tasks;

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

public class Xm_reviewerTaskTest {

	/**
	 * JUnit deletes this folder after each test, so each test starts from only the files setUp
	 * writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File temp;
	private Project project;

	private void write(String name, String text) throws IOException {
		Files.write(new File(temp, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(temp, name).toPath()), StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() throws IOException {
		temp = tmp.newFolder("temp");
		// Job.getSet("fullditamapandtopiclist") reads this name, because the stub turns a trailing
		// "list" into ".list".
		write("fullditamapandtopic.list", "map.ditamap\na.dita\nb.dita\n");
		write("map.ditamap", "<map class='- map/map '><topicref href='a.dita' class='- map/topicref '/></map>");
		for (String name : new String[] { "a", "b" }) {
			// The body's xtrf holds the source path, which must reappear on the inserted paragraph
			// and is matched against the resolver's originalURL.
			write(name + ".dita", "<topic id='" + name + "' class='- topic/topic '><title class='- topic/title '>T</title>"
					+ "<body class='- topic/body ' xtrf='/src/" + name + ".dita'><p class='- topic/p '>Text</p></body></topic>");
		}
		project = new Project();
		project.init();
		project.setProperty("dita.temp.dir", temp.getPath());
		// Becomes projectid in computed links, and in lfs mode the prefix of docid: /src plus
		// map.ditamap gives /src/map.ditamap.
		project.setProperty("user.input.dir", "/src");
		project.setProperty("user.input.file", "map.ditamap");
		project.setProperty("args.xmrv.useSourcePathAsHref", "true");
		project.setProperty("args.xmrv.host", "http://rv/review");
	}

	private void run() {
		Xm_reviewerTask task = new Xm_reviewerTask();
		task.setProject(project);
		task.execute();
	}

	@Test
	public void addsReviewLinksToTopics() throws Exception {
		run();

		String a = read("a.dita");
		// ts may be any integer, even a negative one, while the rest of the pattern fixes the
		// paragraph order, the &amp; escaping and the double quotes.
		assertTrue(a, a.matches("(?s).*<body [^>]*><p class=\"- topic/p \" xtrc=\"p:1000\" xtrf=\"/src/a.dita\"> REVIEW "
				+ "<xref [^>]*href=\"http://rv/review\\?projectid=/src&amp;docid=a.dita&amp;ts=-?\\d+\"[^>]*>TOPIC</xref> OR "
				+ "<xref [^>]*href=\"http://rv/review\\?projectid=/src&amp;docid=map.ditamap&amp;ts=-?\\d+\"[^>]*>MAP</xref></p>"
				+ "<p class=\"- topic/p \">Text</p>.*"));
		// The single quotes survive, so the task leaves the map file as it was.
		assertTrue(read("map.ditamap").startsWith("<map class='- map/map '>"));
	}

	@Test
	public void resolverAndMapInstructionComeBeforeComputedLinks() throws Exception {
		// b's xtrf /src/b.dita matches /SRC/b.dita, so the match ignores case. A non-empty
		// targetType is appended to the link and an empty one is not. The second entry resolves
		// the map that the processing instruction names.
		write("resolver.xml", "<Resolver><Resolve originalURL='/SRC/b.dita' targetURL='http://rv/doc?id=7' targetType='topic'/>"
				+ "<Resolve originalURL='maps/main.ditamap' targetURL='http://rv/doc?id=1' targetType=''/></Resolver>");
		project.setProperty("args.xmrv.urlresolver", new File(temp, "resolver.xml").getPath());
		write("map.ditamap", "<map class='- map/map '><?vellevex-link-to-src documentId=\"maps/main.ditamap\" serverID=\"S1\"?></map>");

		run();

		String a = read("a.dita"), b = read("b.dita");
		assertTrue(a, a.contains("href=\"http://rv/review?projectid=/src&amp;docid=a.dita&amp;ts="));
		assertTrue(b, b.contains("href=\"http://rv/doc?id=7&amp;targetType=topic&amp;ts="));
		assertTrue(b, b.contains("href=\"http://rv/doc?id=1&amp;ts="));

		// This documentId has no resolver entry, so the MAP link uses serverID as projectid and
		// documentId as docid.
		write("map.ditamap", "<map class='- map/map '><?vellevex-link-to-src documentId=\"maps/other.ditamap\" serverID=\"S1\"?></map>");
		run();
		assertTrue(read("a.dita").contains("href=\"http://rv/review?projectid=S1&amp;docid=maps/other.ditamap&amp;ts="));
	}

	@Test
	public void localFileSystemModeOpensSources() throws Exception {
		// In lfs mode the links go to the source path and open through open_in_vellevex.
		project.setProperty("args.xmrv.host", "lfs");
		run();

		String a = read("a.dita");
		assertTrue(a, a.contains("> OPEN SOURCE <xref"));
		assertTrue(a, a.matches("(?s).*href=\"/src/a.dita\\?projectid=/src&amp;docid=a.dita&amp;ts=-?\\d+\" onclick=\"return open_in_vellevex\\(href\\);\".*"));
		assertTrue(a, a.contains("href=\"/src/map.ditamap?projectid=/src&amp;docid=map.ditamap&amp;ts="));

		write("map.ditamap", "<map class='- map/map '><?vellevex-link-to-src documentId=\"maps/other.ditamap\" serverID=\"S1\"?></map>");
		run();
		a = read("a.dita");
		assertTrue(a, a.contains("href=\"/src/maps/other.ditamap?projectid=S1&amp;docid=maps/other.ditamap&amp;ts="));
	}

	@Test
	public void hostIsRequired() {
		// Only dita.temp.dir is set, so the required properties are missing.
		Project bare = new Project();
		bare.init();
		bare.setProperty("dita.temp.dir", temp.getPath());
		project = bare;
		try {
			run();
			fail();
		} catch (BuildException e) {
			assertEquals("args.xmrv.host, fullditamapandtopiclist, ditaTempDir parameters are required", e.getMessage());
		}
	}
}
