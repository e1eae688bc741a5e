/*
 * Runs CleanerApp.main on files in a temporary folder and checks the files afterwards. The
 * packaged configuration strips class and xtrf attributes, keeps a .bak copy, and leaves clean or
 * non-DITA files alone. A failed backup or write keeps the original, and a Spring file given with
 * -c replaces the rules. Bad arguments end the process, so those cases run in a child JVM.
 */
package com.vellevex.dita.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CleanerAppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * outputclass contains "class=" as text, which is why the checks look for " class=" with a
	 * leading space.
	 */
	private static final String DIRTY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<topic id=\"a\" class=\"- topic/topic \" xtrf=\"/src/a.dita\" outputclass=\"x\">"
			+ "<title class=\"- topic/title \">A</title><body><p>Text</p></body></topic>";

	private static final String CLEAN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<topic id=\"b\"><title>B</title></topic>";

	private File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void cleansFolderWithPackagedConfig() throws Exception {
		File dir = tmp.newFolder("docs");
		File dirty = write(dir, "a.dita", DIRTY);
		File clean = write(dir, "b.dita", CLEAN);
		File text = write(dir, "c.txt", DIRTY);
		// Moving the timestamp ten seconds back makes any rewrite visible, even on file systems
		// with coarse timestamps.
		long cleanModified = clean.lastModified() - 10000;
		clean.setLastModified(cleanModified);

		CleanerApp.main(new String[] { dir.getPath() });

		String cleaned = read(dirty);
		assertFalse(cleaned, cleaned.contains(" class=") || cleaned.contains("xtrf="));
		assertTrue(cleaned, cleaned.contains("outputclass=\"x\""));
		assertEquals(DIRTY, read(new File(dir, "a.dita.bak")));
		assertEquals(cleanModified, clean.lastModified());
		assertFalse(new File(dir, "b.dita.bak").exists());
		// The .txt file has the same dirty content, but its extension keeps it out of the run.
		assertEquals(DIRTY, read(text));
	}

	@Test
	public void keepsOriginalWhenBackupOrWriteFails() throws Exception {
		File dir = tmp.newFolder("docs");
		File a = write(dir, "a.dita", DIRTY);
		File b = write(dir, "b.dita", DIRTY);
		// a folder in the way of the backup of a.dita and of the cleaned copy of b.dita
		write(tmp.newFolder("docs", "a.dita.bak"), "x", "x");
		tmp.newFolder("docs", "b.dita.tmp");

		CleanerApp.main(new String[] { dir.getPath() });

		// Neither failure may leave a half-written or missing original.
		assertEquals(DIRTY, read(a));
		assertEquals(DIRTY, read(b));
	}

	@Test
	public void cleansWithOwnConfig() throws Exception {
		File dir = tmp.newFolder("docs");
		File dirty = write(dir, "a.dita", DIRTY);
		// Declares beans cleanerConfig and ditaCleaner. The single CleanRule drops outputclass
		// when its value matches "x", with backups off and pretty printing on.
		File config = write(tmp.getRoot(), "my.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd\">"
				+ "<bean id=\"cleanerConfig\" class=\"com.vellevex.dita.cleaner.CleanerConfig\">"
				+ "<property name=\"cleanRules\"><list><bean class=\"com.vellevex.dita.cleaner.CleanRule\">"
				+ "<property name=\"attrName\" value=\"outputclass\"/><property name=\"attrValuePattern\" value=\"x\"/>"
				+ "</bean></list></property>"
				+ "<property name=\"backup\" value=\"false\"/><property name=\"prettyPrint\" value=\"true\"/></bean>"
				+ "<bean id=\"ditaCleaner\" class=\"com.vellevex.dita.cleaner.DitaCleaner\">"
				+ "<constructor-arg ref=\"cleanerConfig\"/></bean></beans>");

		CleanerApp.main(new String[] { "-c", config.getPath(), dirty.getPath() });

		String cleaned = read(dirty);
		assertFalse(cleaned, cleaned.contains("outputclass="));
		// The own rules replace the packaged ones, so class and xtrf survive.
		assertTrue(cleaned, cleaned.contains("class=\"- topic/topic \"") && cleaned.contains("xtrf="));
		assertTrue("pretty printed: " + cleaned, cleaned.contains("\n   <title"));
		assertFalse(new File(dir, "a.dita.bak").exists());
	}

	private int runChild(String... args) throws Exception {
		// A separate JVM runs the app with the test's class path, and the internal Xerces util
		// package of java.xml is exported to the unnamed module. Output goes to a new temp file,
		// and waitFor returns the exit status.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.util=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), CleanerApp.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true)
				.redirectOutput(tmp.newFile()).start();
		return process.waitFor();
	}

	@Test
	public void badArgumentsExitWithUsage() throws Exception {
		// An unknown option, a second -c, -c with no value and -c followed by an option must each
		// end with status 255.
		assertEquals(255, runChild("-x"));
		assertEquals(255, runChild("-c", "a.xml", "-c", "b.xml"));
		assertEquals(255, runChild("-c"));
		assertEquals(255, runChild("-c", "-x"));
	}

	@Test
	public void missingTargetIsSkipped() throws Exception {
		File dirty = write(tmp.getRoot(), "a.dita", DIRTY);

		// The missing path comes first, so the check on the real file shows the run goes on past
		// it.
		CleanerApp.main(new String[] { new File(tmp.getRoot(), "missing.dita").getPath(), dirty.getPath() });

		assertFalse(read(dirty).contains("xtrf="));
	}
}
