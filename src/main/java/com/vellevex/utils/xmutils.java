/*
 * String-only helpers for DITA links. Each public method splits off the "#fragment" with
 * stripFragment or fragmentOf and works on the bare path; resolveTopic and getRelativePath
 * reattach the fragment afterwards. Both of those route through normalize, which folds "." and
 * ".." segments, and only fileExists touches the disk.
 */
package com.vellevex.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Path helpers shared by the DITA-OT plug-in tasks. Paths use '/' separators and may carry a
 * "#fragment", which names an element inside the file.
 */
public class xmutils {

	public static boolean isDITAMapFile(String path) {
		// Case and fragment are ignored, so "Book.DITAMAP#top" counts as a map.
		return stripFragment(path).toLowerCase().endsWith(".ditamap");
	}

	public static boolean isDITAFile(String path) {
		String lower = stripFragment(path).toLowerCase();
		// A .ditamap path passes here too, so every map is also a DITA file.
		return lower.endsWith(".dita") || lower.endsWith(".xml") || lower.endsWith(".ditamap");
	}

	/**
	 * True for a rooted path ("/a", "\a"), a drive letter ("C:") or a URI scheme ("http:",
	 * "file:", "mailto:"), none of which is resolved against a folder.
	 */
	public static boolean isAbsolutePath(String path) {
		// The scheme pattern takes any letter-started prefix before a colon, so "a:b.dita" counts
		// as absolute while "topics/a.dita" does not.
		return path.startsWith("/") || path.startsWith("\\") || path.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*");
	}

	/**
	 * Joins dir and path, folds "." and ".." segments and keeps the fragment. For example, "/t/x/topics"
	 * and "../g.dita#g1" give "/t/x/g.dita#g1".
	 */
	public static String resolveTopic(String dir, String path) {
		String fragment = fragmentOf(path);
		path = stripFragment(path);
		String joined = path.length() == 0 ? dir : dir + "/" + path;
		return normalize(joined.replace('\\', '/')) + fragment;
	}

	/**
	 * The path of the file that dir and path name together, without its fragment.
	 */
	public static String normalizeDirectory(String dir, String path) {
		return stripFragment(resolveTopic(dir, path));
	}

	public static boolean fileExists(String path) {
		return new File(stripFragment(path)).exists();
	}

	/**
	 * The path of target relative to the folder of baseFile, with target's fragment. A target in
	 * baseFile itself gives only "#fragment".
	 */
	public static String getRelativePath(String baseFile, String target) {
		String fragment = fragmentOf(target);
		target = stripFragment(target);
		String base = normalize(baseFile.replace('\\', '/'));
		target = normalize(target.replace('\\', '/'));
		if (target.equals(base) && fragment.length() > 0) {
			return fragment;
		}
		String[] baseParts = base.split("/");
		String[] targetParts = target.split("/");
		// The last part of base is the file name: only its folders count.
		int common = 0;
		// For base "/t/x/topics/ch.dita" and target "/t/x/g.dita", common stops at 3 (the shared
		// "", "t", "x"). One "../" then climbs out of "topics", and the result is "../g.dita".
		while (common < baseParts.length - 1 && common < targetParts.length - 1
				&& baseParts[common].equals(targetParts[common])) {
			common++;
		}
		StringBuilder result = new StringBuilder();
		for (int i = common; i < baseParts.length - 1; i++) {
			result.append("../");
		}
		for (int i = common; i < targetParts.length; i++) {
			result.append(targetParts[i]);
			if (i < targetParts.length - 1) {
				result.append('/');
			}
		}
		return result + fragment;
	}

	private static String stripFragment(String path) {
		int index = path.indexOf('#');
		return index == -1 ? path : path.substring(0, index);
	}

	private static String fragmentOf(String path) {
		int index = path.indexOf('#');
		return index == -1 ? "" : path.substring(index);
	}

	private static String normalize(String path) {
		List<String> parts = new ArrayList<String>();
		// The -1 limit keeps the leading empty part of "/a", so an absolute path keeps its root
		// slash; empty parts from "//" or a trailing "/" are dropped below.
		for (String part : path.split("/", -1)) {
			if (part.equals(".")) {
				continue;
			}
			// A ".." is kept when there is nothing to pop, when the last part is already "..", or
			// when the last part is the root, so "a/../../b" gives "../b" and "/../a" stays
			// "/../a".
			if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")
					&& !parts.get(parts.size() - 1).equals("")) {
				parts.remove(parts.size() - 1);
			} else if (part.length() > 0 || parts.isEmpty()) {
				parts.add(part);
			}
		}
		return String.join("/", parts);
	}
}
