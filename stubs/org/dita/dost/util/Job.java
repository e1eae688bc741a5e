/*
 * Stand-in for the DITA-OT host program's job, which cannot be had here in the form the plug-ins
 * call. It holds only the members that they call, and is left out of the jar: a real DITA-OT
 * loads its own.
 */
package org.dita.dost.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The job of one transformation: its temp dir, the lists of files in it, and the files' infos.
 */
public class Job {

	private final File tempDir;
	private final Map<URI, FileInfo> files = new HashMap<URI, FileInfo>();

	public Job(File tempDir) throws IOException {
		// This stub loads nothing, so file infos start empty, unlike DITA-OT's Job, whose
		// constructor reads the job file in the temp dir.
		this.tempDir = tempDir;
	}

	/**
	 * The paths, relative to the temp dir, listed in the list file named after the key:
	 * "fullditatopiclist" is read from "fullditatopic.list". A missing file gives an empty set.
	 */
	public Set<String> getSet(String key) {
		Set<String> set = new LinkedHashSet<String>();
		String name = key.endsWith("list") ? key.substring(0, key.length() - 4) + ".list" : key;
		File listFile = new File(tempDir, name);
		if (listFile.exists()) {
			try {
				for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().length() > 0) {
						set.add(line.trim());
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return set;
	}

	public FileInfo getOrCreateFileInfo(URI uri) {
		return files.computeIfAbsent(uri, u -> new FileInfo());
	}

	public static class FileInfo {
		public URI src;
		public URI result;
		public String format;
		public boolean isTarget;
	}
}
