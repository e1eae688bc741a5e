/*
 * Turns strings into URLs and back. A string that already starts with "file:" is parsed as it
 * stands; any other string is taken as a local path and made absolute through File.toURI.
 */
package com.vellevex.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class UrlUtil {

    /**
     * The URL of a plain path, or of a string that already is a file: URL.
     * 
     * @param filename
     * @return the URL, or null when none can be made
     */
    public static URL convertFileToUrlObj(String filename) {
        try {
            if (filename.startsWith("file:")) {
                return new URL(filename);
            }
            return new File(filename).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The local path of a file: URL, with its %-escapes decoded.
     * 
     * @param url
     * @return the path
     */
    public static String convertUrlToFile(URL url) {
        try {
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException e) {
            // A URL that is no valid URI falls back to getPath, which keeps its %-escapes
            // undecoded.
            return url.getPath();
        }
    }
}
