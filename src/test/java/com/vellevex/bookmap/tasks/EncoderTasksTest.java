/*
 * Checks the two re-encoding tasks on UTF-8 text. FileEncoderTask writes one file to another or
 * back onto itself, and HtmlEncoderTask re-encodes the HTML output of every listed topic and
 * rewrites its declared charset.
 */
package com.vellevex.bookmap.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncoderTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every character here exists in ISO-8859-1. Each takes two bytes in UTF-8 but one in
	 * ISO-8859-1, so the byte comparisons tell the encodings apart without loss.
	 */
	private static final String TEXT = "Gr\u00fc\u00dfe, caf\u00e9\n";

	private Project project;

	@Before
	public void setUp() {
		project = new Project();
		project.init();
	}

	private File write(String path, String text) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private FileEncoderTask fileEncoder(File in, File out) {
		FileEncoderTask task = new FileEncoderTask();
		task.setProject(project);
		task.setInputFile(in.getPath());
		task.setOutputFile(out.getPath());
		task.setOutputCharset("ISO-8859-1");
		return task;
	}

	@Test
	public void encodesFileToAnotherAndInPlace() throws Exception {
		File in = write("a.txt", TEXT);
		File out = new File(tmp.getRoot(), "b.txt");

		fileEncoder(in, out).execute();
		assertArrayEquals(TEXT.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(out.toPath()));
		// Writing to another file leaves the input bytes as they were.
		assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(in.toPath()));

		fileEncoder(in, in).execute();
		assertArrayEquals(TEXT.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(in.toPath()));
		// Re-encoding in place must leave no helper file named after the input with "hhctemp"
		// appended.
		assertFalse(new File(in.getPath() + "hhctemp").exists());
	}

	@Test
	public void fileEncoderNeedsItsFiles() {
		FileEncoderTask task = new FileEncoderTask();
		task.setProject(project);
		task.setInputFile("a.txt");
		try {
			task.execute();
			fail();
		} catch (BuildException e) {
			assertEquals("outputFile, inputFile, outputCharset, inputCharset attributes are required", e.getMessage());
		}
	}

	@Test
	public void encodesTopicsHtmlAndItsCharset() throws Exception {
		// missing.dita has no HTML output, and the task must still finish on it.
		write("temp/fullditatopic.list", "topics/a.dita\nmissing.dita\n");
		File html = write("out/topics/a.html", "<html>\n<head><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
				+ "<title>" + TEXT.trim() + "</title></head>\n</html>\n");
		project.setProperty("dita.temp.dir", new File(tmp.getRoot(), "temp").getPath());
		project.setProperty("output.dir", new File(tmp.getRoot(), "out").getPath());
		project.setProperty("dita.ext", ".dita");
		// With these properties, "topics/a.dita" from the list maps to out/topics/a.html:
		// output.dir plus the listed path, with dita.ext swapped for out.ext.
		project.setProperty("out.ext", ".html");
		HtmlEncoderTask task = new HtmlEncoderTask();
		task.setProject(project);
		task.setOutputCharset("ISO-8859-1");

		task.execute();

		// Only the charset in the META tag changes; the rest of the text is expected byte for byte
		// once read as ISO-8859-1.
		String expected = "<html>\n<head><META http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\n"
				+ "<title>" + TEXT.trim() + "</title></head>\n</html>\n";
		assertEquals(expected, new String(Files.readAllBytes(html.toPath()), StandardCharsets.ISO_8859_1));
	}
}
