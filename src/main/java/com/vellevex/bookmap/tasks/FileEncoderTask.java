package com.vellevex.bookmap.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.dita.dost.log.DITAOTAntLogger;

/**
 * The FileEncoderTask class implements an ANT task to convert the encoding of a file.
 * 
 *  Usage:  This class is used to perform convert from one encoding to another encoding
 *          the given file. The input file and the destination file can be two separate files
 *          or the same file. If they are the same file then the file will be overwritten with
 *          the new encoding. The destination file will be encoded with the outputCharset.
 */
public class FileEncoderTask extends Task {

	/** Full pathname to the input file. */
	private String inputFile;
	/** Full pathname to the output file. */
	private String outputFile;
	
	/** Original output pathname when the input and output files are the same. */
	private String outputFileTemp;
	
	/** Input encoding. */
	private String inputCharset = "UTF-8";
	
	/** Output encoding. */
	private String outputCharset = "UTF-8";
	
	/** Buffer size. */
	private static final int BUFFER_SIZE = 8192;

	/** Logger. */
	private DITAOTAntLogger logger;
	
	/**
	 * Converts inputFile from inputCharset to outputCharset. When both paths are equal, the result
	 * goes to a sibling file that then replaces the original.
	 */
	public void execute() throws BuildException {
				
		logger = new DITAOTAntLogger(getProject());

		checkParameters();
		InputStreamReader inputStreamReader = null;
		OutputStreamWriter outputStreamWriter = null;
				
		try {
			inputStreamReader = new InputStreamReader(new FileInputStream(inputFile), inputCharset);
			// Opening the output truncates it. For one shared path, outputFile must already name
			// the "hhctemp" file set by checkParameters.
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(outputFile), outputCharset);
			
			int bytesRead = -1;
			char[] buffer = new char[BUFFER_SIZE];
			
			// Copies decoded characters, not bytes. The writer re-encodes each chunk, so the byte
			// length of the file can change.
			while ((bytesRead = inputStreamReader.read(buffer, 0, BUFFER_SIZE)) != -1) {
				outputStreamWriter.write(buffer, 0, bytesRead);
			}
				
			// Both streams are closed before the delete and rename below. They are nulled so the
			// finally block does not close them a second time.
			outputStreamWriter.close();
			outputStreamWriter = null;
			inputStreamReader.close();
			inputStreamReader = null;

			// Set only when input and output paths were equal. The original is deleted and the
			// temporary file takes its name.
			if (outputFileTemp != null) {
				
				File f = new File(outputFileTemp);
				if (!f.delete()) throw new BuildException("Cannot delete " + outputFileTemp);
				f = new File(outputFile);
				if (!f.renameTo(new File(outputFileTemp))) throw new BuildException("Cannot rename " + outputFile + " to " + outputFileTemp);
			}
			
		} catch (Exception e) {
			logger.error(inputFile + " encoding failed");
			throw new BuildException(e);
		} finally {
			try {
				if (outputStreamWriter != null) outputStreamWriter.close();
				if (inputStreamReader != null) inputStreamReader.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

	}
	
	/* 
	 * Check mandatory parameters for conversion; when input and output are the same file,
	 * write to a temporary file instead.
	 */
	private void checkParameters() throws BuildException {
		
		
		if ((inputFile != null) && (outputFile != null) && (outputCharset != null) && (inputCharset != null)) {
			// Paths are compared as exact, case-sensitive strings after separator normalization.
			if (inputFile.compareTo(outputFile) == 0) {
				// cannot have two files open for output
				outputFileTemp = outputFile;
				outputFile = outputFile.concat("hhctemp");
			}
		} else {
			throw new BuildException("outputFile, inputFile, outputCharset, inputCharset attributes are required");
		}
		
	} 
	
	/**
	 * A method to set the path of the output file.
	 * @param theOutputFile
	 */
	public void setOutputFile(String theOutputFile){
		// Separators become '/', so the same-file check in checkParameters compares both spellings
		// alike.
		outputFile = theOutputFile.replace(File.separatorChar, '/');
	}
	
	/**
	 * A method to set the path of the input file.
	 * @param theInputFile
	 */
	public void setInputFile(String theInputFile){
		inputFile = theInputFile.replace(File.separatorChar, '/');
	}
	
	/**
	 * A method to set input encoding.
	 * @param theCharset
	 */
	public void setInputCharset(String theCharset){
		inputCharset = theCharset;
	}
	
	/**
	 * A method to set destination encoding.
	 * @param theCharset
	 */
	public void setOutputCharset(String theCharset){
		outputCharset = theCharset;
	}
}
