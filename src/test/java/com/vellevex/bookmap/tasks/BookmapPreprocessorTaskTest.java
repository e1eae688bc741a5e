/*
 * Drives BookmapPreprocessorTask against a fresh DITA temp folder. Each test writes a bookmap,
 * glossentry topics and list files there, runs the task through the Ant project built in setUp,
 * and reads the rewritten files back. The checks cover several results: the glossarylist entries
 * are merged into one book_XM_GLOSSARY.xml sorted by term, topic links and map refs are repointed
 * to it, and the topic lists and DITA-OT job are updated. They also cover sorting by locale and
 * show that maps without a glossarylist, and inputs that are no .ditamap, stay untouched.
 */
package com.vellevex.bookmap.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.dita.dost.ant.ExtensibleAntInvoker;
import org.dita.dost.util.Job;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

public class BookmapPreprocessorTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File temp;
	private Project project;

	@Before
	public void setUp() throws IOException {
		temp = tmp.newFolder("temp");
		project = new Project();
		project.init();
		// The task runs with these three properties. The one-topic list lets
		// mergesGlossaryAndRepointsLinks see the merged file put in front of it.
		project.setProperty("dita.temp.dir", temp.getPath());
		project.setProperty("user.input.file", "book.ditamap");
		project.setProperty("fullditatopiclist", "topics/ch.dita");
	}

	private void write(String path, String text) throws IOException {
		File file = new File(temp, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(temp, path).toPath()), StandardCharsets.UTF_8);
	}

	private void glossentry(String path, String id, String term) throws IOException {
		// The class value carries the glossentry specialization chain. xtrf points under "/src/",
		// the same folder that the expected src of the merged file uses.
		write(path, "<glossentry id='" + id + "' class='- topic/topic concept/concept glossentry/glossentry '"
				+ " xtrf='/src/" + path + "' xtrc='glossentry:1'>"
				+ "<glossterm class='- topic/title concept/title glossentry/glossterm '>" + term + "</glossterm></glossentry>");
	}

	private String map(String lang, String glossrefs) {
		// lang goes into the root tag as it is, so callers pass "" or an attribute with a leading
		// space such as " xml:lang='sv-SE'".
		return "<bookmap id='b'" + lang + " class='- map/map bookmap/bookmap '>"
				+ "<chapter href='topics/ch.dita' class='- map/topicref bookmap/chapter '/>"
				+ "<glossarylist navtitle='Terms' xtrf='/src/book.ditamap' class='- map/topicref bookmap/glossarylist '>"
				+ glossrefs + "</glossarylist></bookmap>";
	}

	private static String ref(String href) {
		return "<topicref href='" + href + "' class='- map/topicref '/>";
	}

	private void run() {
		BookmapPreprocessorTask task = new BookmapPreprocessorTask();
		task.setProject(project);
		task.execute();
	}

	/** The id that the merged file gives to the entry with this term. */
	private String idOf(String merged, String term) {
		// Matches the generated "xmgl_gen_" plus digits id on the element whose glossterm holds
		// term, and expects double-quoted attributes in the written file. term goes into the regex
		// unescaped, so it must hold no regex metacharacters.
		Matcher m = Pattern.compile("id=\"(xmgl_gen_\\d+)\"[^>]*>\\s*<glossterm[^>]*>" + term + "<").matcher(merged);
		assertTrue(term + " in " + merged, m.find());
		return m.group(1);
	}

	@Test
	public void mergesGlossaryAndRepointsLinks() throws Exception {
		glossentry("glossary/cherry.dita", "cherry", "Cherry");
		// The lower-case "apple" must still sort first. In plain String order "Banana" and
		// "Cherry" would come before it, so the order checked below shows a case-insensitive sort.
		glossentry("glossary/apple.dita", "apple", "apple");
		// an entry embedded in a topic, named by its fragment
		write("glossary/more.dita", "<topic id='more' class='- topic/topic '><title class='- topic/title '>More</title>"
				+ "<glossentry id='banana' class='- topic/topic concept/concept glossentry/glossentry ' xtrf='/src/m' xtrc='g:1'>"
				+ "<glossterm class='- topic/title concept/title glossentry/glossterm '>Banana</glossterm></glossentry></topic>");
		write("topics/ch.dita", "<topic id='ch' class='- topic/topic '><title class='- topic/title '>Ch</title>"
				+ "<body class='- topic/body '><xref href='../glossary/apple.dita#apple' class='- topic/xref '/>"
				+ "<xref href='../glossary/more.dita#banana' class='- topic/xref '/>"
				+ "<xref href='../glossary/cherry.dita' class='- topic/xref '/></body></topic>");
		// The map lists cherry, apple and banana in that order, so the merged order apple, Banana,
		// Cherry cannot come from map order. Banana is named only by its fragment inside
		// more.dita.
		write("book.ditamap", map("", ref("glossary/cherry.dita") + ref("glossary/apple.dita") + ref("glossary/more.dita#banana")));
		write("fullditamapandtopic.list", "book.ditamap\ntopics/ch.dita\nglossary/cherry.dita\nglossary/apple.dita\nglossary/more.dita\n");
		write("fullditatopic.list", "topics/ch.dita\nglossary/cherry.dita\nglossary/apple.dita\nglossary/more.dita");

		run();

		String merged = read("book_XM_GLOSSARY.xml");
		int apple = merged.indexOf(">apple<"), banana = merged.indexOf(">Banana<"), cherry = merged.indexOf(">Cherry<");
		assertTrue(merged, apple > 0 && apple < banana && banana < cherry);
		assertTrue(merged, merged.contains(">Terms</title>"));

		String ch = read("topics/ch.dita");
		assertTrue(ch, ch.contains("href=\"../book_XM_GLOSSARY.xml#" + idOf(merged, "apple") + "\""));
		assertTrue(ch, ch.contains("href=\"../book_XM_GLOSSARY.xml#" + idOf(merged, "Banana") + "\""));
		assertTrue(ch, ch.contains("href=\"../book_XM_GLOSSARY.xml#" + idOf(merged, "Cherry") + "\""));

		String book = read("book.ditamap");
		assertTrue(book, book.contains("href=\"book_XM_GLOSSARY.xml\""));
		// No glossary/ href may remain: the three glossarylist refs become one ref to the merged
		// file, while the chapter ref stays.
		assertFalse(book, book.contains("glossary/"));
		assertTrue(book, book.contains("href=\"topics/ch.dita\""));

		// fullditatopic.list was written without a final newline, so the merged name is expected
		// after a newline added by the task.
		assertTrue(read("fullditatopic.list").endsWith("\nbook_XM_GLOSSARY.xml"));
		assertTrue(project.getProperty("fullditatopiclist").startsWith("book_XM_GLOSSARY.xml,topics/ch.dita"));
		// The job read from the project must list the merged file as a target in dita format. Its
		// src must sit under the glossarylist's "/src/" folder.
		Job.FileInfo info = ExtensibleAntInvoker.getJob(project).getOrCreateFileInfo(new File(temp, "book_XM_GLOSSARY.xml").toURI());
		assertTrue(info.isTarget);
		assertEquals("dita", info.format);
		assertEquals("/src/book_XM_GLOSSARY.xml", info.src.toString());
	}

	@Test
	public void sortsTermsInTheMapsLocale() throws Exception {
		glossentry("z.dita", "z", "Zebra");
		glossentry("o.dita", "o", "\u00d6rn");
		write("fullditamapandtopic.list", "book.ditamap\nz.dita\no.dita\n");
		project.setProperty("args.dita.locale", "de-DE");

		// xml:lang wins over args.dita.locale: in Swedish, \u00f6 comes after z
		write("book.ditamap", map(" xml:lang='sv-SE'", ref("z.dita") + ref("o.dita")));
		run();
		String merged = read("book_XM_GLOSSARY.xml");
		assertTrue(merged, merged.indexOf(">Zebra<") < merged.indexOf(">\u00d6rn<"));

		// without xml:lang args.dita.locale counts: in German, \u00f6 sorts with o
		write("book.ditamap", map("", ref("z.dita") + ref("o.dita")));
		run();
		merged = read("book_XM_GLOSSARY.xml");
		assertTrue(merged, merged.indexOf(">\u00d6rn<") < merged.indexOf(">Zebra<"));
	}

	@Test
	public void skipsEmptyTermsAndFailsOnBrokenMap() throws Exception {
		write("glossary/more.dita", "<topic id='more' class='- topic/topic '><title class='- topic/title '>More</title>"
				+ "<glossentry id='empty' class='- topic/topic concept/concept glossentry/glossentry ' xtrf='/src/m' xtrc='g:1'>"
				+ "<glossterm class='- topic/title concept/title glossentry/glossterm '/></glossentry>"
				+ "<glossentry id='banana' class='- topic/topic concept/concept glossentry/glossentry ' xtrf='/src/m' xtrc='g:2'>"
				+ "<glossterm class='- topic/title concept/title glossentry/glossterm '>Banana</glossterm></glossentry></topic>");
		write("book.ditamap", map("", ref("glossary/more.dita")));
		write("fullditamapandtopic.list", "book.ditamap\nglossary/more.dita\n");

		run();
		// idOf fails unless Banana got an id, so the entry with an empty glossterm must not stop
		// the merge of its neighbour.
		idOf(read("book_XM_GLOSSARY.xml"), "Banana");

		// An unclosed root makes the map ill-formed, and the parse error is expected as the cause
		// of a BuildException.
		write("book.ditamap", "<bookmap id='b' class='- map/map bookmap/bookmap '>");
		try {
			run();
			fail();
		} catch (BuildException e) {
			assertTrue(e.getCause() instanceof SAXParseException);
		}
	}

	@Test
	public void leavesOtherInputUnchanged() throws Exception {
		String noGlossary = "<bookmap id='b' class='- map/map bookmap/bookmap '>" + ref("a.dita") + "</bookmap>";
		write("book.ditamap", noGlossary);
		// book.dita holds a full bookmap with a glossarylist, yet the second run expects it
		// unchanged, so a glossarylist in an input that is no .ditamap is left alone.
		write("book.dita", map("", ref("a.dita")));
		write("fullditamapandtopic.list", "book.ditamap\n");

		run();
		assertEquals(noGlossary, read("book.ditamap"));
		assertFalse(new File(temp, "book_XM_GLOSSARY.xml").exists());

		project.setProperty("user.input.file", "book.dita");
		run();
		assertEquals(map("", ref("a.dita")), read("book.dita"));
		assertFalse(new File(temp, "book_XM_GLOSSARY.xml").exists());
	}
}
