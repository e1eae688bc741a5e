package com.vellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtil {
    private static Log logger = LogFactory.getLog(FileUtil.class);

    public static final String PROP_TMP_DIR = "java.io.tmpdir"; //$NON-NLS-1$

    public static char[] windowsFileInvalidCharacters = new char[] { '\\', '/', ':', '*', '?', '\"', '<', '>', '|' };

    /**
     * Generate a copy of specified source file to specified destination file.
     * 
     * @param sourceFile
     * @param destinationFile
     * @throws IOException
     */

    public static boolean copyFile(final File sourceFile, final File destinationFile) throws IOException {
        boolean copied = false;
        if (sourceFile.exists()) {
            // A missing source skips this step, and opening it below then throws
            // FileNotFoundException.
            createNewFile(destinationFile, true);
        }
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;

        long byteTransferred = -1;
        try {
            sourceChannel = new FileInputStream(sourceFile).getChannel();
            destinationChannel = new FileOutputStream(destinationFile).getChannel();
            byteTransferred = sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        } finally {
            // close() logs rather than throws, so the destination channel is still closed when
            // closing the source fails.
            close(sourceChannel);
            close(destinationChannel);
        }
        // transferTo never returns a negative count, so any copy that does not throw reports true.
        copied = (byteTransferred >= 0);
        return copied;
    }

    /**
     * Create new file in file system.<br>
     * If parent folder is not exist will be create too.
     * 
     * @param file
     * @param override
     * @return true if the file was created
     * @throws IOException
     */
    public synchronized static boolean createNewFile(final File file, final boolean override) throws IOException {
        boolean created = false;

        final File parentFile = file.getParentFile();
        // if parent folder not exist will be create
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        // if need a new file will delete old file
        if (override) {
            // With override the old file is deleted first, so the check below finds nothing and an
            // empty file takes its place; without override an existing file is kept and false is
            // returned.
            file.delete();
        }

        // if file not exist will be create
        if (!file.exists()) {
            created = file.createNewFile();
        }
        return created;
    }

    /**
     * Create new directory if no exist.
     * 
     * @param file
     * @return true if the directory was created
     * @throws IOException
     */
    public static boolean createNewDirectory(File file) throws IOException {
        boolean created = false;

        // if file not exist will be create
        if (!file.exists()) {
            created = file.mkdirs();
        }
        return created;
    }

    /**
     * Recursive delete a folder.
     * 
     * @param dir
     */
    public static void recursiveDelete(File dir) {
        String[] children = dir.list();

        for (int i = 0; i < children.length; i++) {
            File currentFile = new File(dir, children[i]);
            if (currentFile.isDirectory()) {
                recursiveDelete(currentFile);
            }
            // Children are emptied before being deleted, because File.delete fails on a non-empty
            // directory; dir itself is left in place.
            currentFile.delete();
        }
    }

    /**
     * Replace characters not allowed in Windows file names (path separators excepted)
     * with '_' followed by their hex code.
     */
    public static String encodeWindowsInvalidCharacters(String filePath) {
        String encodedFilePath = filePath;
        for (char character : windowsFileInvalidCharacters) {
            // Separators are kept so that the directory structure of the path survives encoding.
            if ((character == '\\') || (character == '/')) {
                continue;
            }
            // Each character becomes '_' plus its lowercase hex code, so ':' becomes "_3a" and '?'
            // becomes "_3f".
            encodedFilePath = encodedFilePath.replace(character + "", "_" + Integer.toHexString(character));
        }
        return encodedFilePath;
    }

    public static void close(FileChannel fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    public static List<File> getAllFiles(File folder, String[] fileExtensions) {
        List<File> resultFiles = new ArrayList<File>();
        
        File[] filesInCurrentFolder = folder.listFiles();
        for (File file : filesInCurrentFolder) {
            if (file.isFile() && check(file, fileExtensions)) {
                resultFiles.add(file);
            } else if (file.isDirectory()) {
                // Subfolders are searched whatever their names, and folders themselves are never
                // added.
                resultFiles.addAll(getAllFiles(file, fileExtensions));
            }
        }
        return resultFiles;
    }

    private static boolean check(File file, String[] fileExtensions) {
        String filename = file.getName().toLowerCase();
        for (String ext: fileExtensions) {
            // Matching is a case-insensitive suffix test, so ".XML" matches "a.xml".
            if (filename.endsWith(ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
