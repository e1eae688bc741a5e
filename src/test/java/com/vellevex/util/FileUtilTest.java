/*
 * Checks FileUtil's copying, recursive search by extension, recursive delete, and the escaping of
 * characters Windows forbids in file names.
 */
package com.vellevex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesFindsAndDeletes() throws Exception {
		File root = tmp.newFolder("root");
		File source = new File(root, "a.DITA");
		Files.write(source.toPath(), "text".getBytes());
		// Neither sub nor deeper exists yet, so copyFile must create the parent folders.
		File copy = new File(root, "sub/deeper/b.xml");

		assertTrue(FileUtil.copyFile(source, copy));
		assertArrayEquals("text".getBytes(), Files.readAllBytes(copy.toPath()));
		// a bare file name has no parent folder: it is copied into the working folder
		File bare = new File("FileUtilTest.copy");
		try {
			assertTrue(FileUtil.copyFile(source, bare));
			assertArrayEquals("text".getBytes(), Files.readAllBytes(bare.toPath()));
		} finally {
			bare.delete();
		}
		Files.write(new File(root, "sub/c.txt").toPath(), "x".getBytes());

		List<File> found = FileUtil.getAllFiles(root, new String[] { ".dita", ".xml" });
		assertEquals(2, found.size());
		// a.DITA is found through ".dita", so the extension match ignores case, and sub/c.txt is
		// left out.
		assertTrue(found.contains(source) && found.contains(copy));

		FileUtil.recursiveDelete(root);
		assertEquals(0, root.list().length);
		// recursiveDelete empties root but keeps the folder itself.
		assertTrue(root.exists());
	}

	@Test
	public void encodesWindowsInvalidCharactersButSeparators() {
		// Each forbidden character becomes '_' and two lower-case hex digits of its code, so ':'
		// gives "_3a" and '?' gives "_3f", while '/' and '\' stay.
		assertEquals("c_3a/dir\\a_3fb_2a_22_3c_3e_7c.dita", FileUtil.encodeWindowsInvalidCharacters("c:/dir\\a?b*\"<>|.dita"));
	}
}
