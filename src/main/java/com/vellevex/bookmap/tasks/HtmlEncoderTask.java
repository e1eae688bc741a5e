package com.vellevex.bookmap.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.dita.dost.ant.ExtensibleAntInvoker;
import org.dita.dost.log.DITAOTAntLogger;
import org.dita.dost.util.Job;

/**
 * The HtmlEncoderTask class implements an ANT task to convert the encoding of the generated
 * HTML files of all topics and to update the encoding specified in the <META http-equiv="content-type" ...
 *  
 *  Usage:  When the FixStartString is not empty and the input and target encodings differ,
 *  lines starting with the FixStartString that declare content-type with charset=input-encoding
 *  get charset=target-encoding. Otherwise the file is only re-encoded.
 */
public class HtmlEncoderTask extends Task {

	/** Full pathname to the current input file. */
	private String inputFile;
	/** Full pathname to the output file. */
	private String outputFile;
	
	/** Original pathname of the current file, replaced by the output file. */
	private String outputFileTemp;
	
	/** Input encoding. */
	private String inputCharset = "UTF-8";
	
	/** Output encoding. */
	private String outputCharset = "UTF-8";
	
	/** Logger. */
	private DITAOTAntLogger logger;
	
	/** Start of the lines whose charset declaration is updated. */
	private String fixStartString = "<head><META";
	
	/** Buffer size. */
	private static final int BUFFER_SIZE = 8192;
	
	private Set<String> inputTopiclist = null;
	
	/**
	 * For each topic in the job's "fullditatopiclist", derives the generated HTML path under
	 * output.dir. It re-encodes that file once and replaces the original.
	 */
	public void execute() throws BuildException {
		
	
		logger = new DITAOTAntLogger(getProject());
		
		checkParameters();

		InputStreamReader inputStreamReader = null;
		OutputStreamWriter outputStreamWriter = null;
		PrintWriter printWriter = null;
		BufferedReader rd = null;
		
		try {
			Project activeProject = getProject();
			// Without a project no file is processed and the task returns.
			if (activeProject != null) {
				Job job = ExtensibleAntInvoker.getJob(activeProject);
				String sExt = activeProject.getProperty("dita.ext");
				if (sExt == null) sExt = ".xml";
				
				String htmlExt = activeProject.getProperty("out.ext");
				String outDir = activeProject.getProperty("output.dir") + File.separatorChar; 
				
				int fixStartStringLn = fixStartString.length();
				String fixStartStringLower = fixStartString.toLowerCase();
				Hashtable <String, Boolean> processedFiles = new Hashtable <String, Boolean> ();
				inputTopiclist = job.getSet("fullditatopiclist");
				for (String topicFileName : inputTopiclist) {
					
					inputFile = outDir + topicFileName;

					inputFile = inputFile.replace(File.separatorChar, '/');
					
					// A fragment is dropped, so "a.xml#t1" and "a.xml#t2" map to one file.
					int inds = inputFile.indexOf("#");
					if (inds != -1) inputFile = inputFile.substring(0, inds);
					
					// The source extension is searched case-insensitively from the end. For
					// example, "out/a.xml" with out.ext ".html" becomes "out/a.html".
					inds = inputFile.toLowerCase().lastIndexOf(sExt);
					if (inds != -1) {
						inputFile = inputFile.substring(0, inds) + htmlExt;
					}
					
					// Keys are lowercased, so paths differing only in case are converted once. A
					// second pass would decode already re-encoded bytes with the wrong charset.
					if (processedFiles.containsKey(inputFile.toLowerCase())) continue;
					
					processedFiles.put(inputFile.toLowerCase(), true);
					
					File finp = new File(inputFile);
					
					// Falls back to replacing whatever follows the last dot with out.ext. A topic
					// whose file is still missing, or was converted already, is skipped.
					if (!finp.exists()) {
						int fileExtIndex = inputFile.lastIndexOf(".");
						if (fileExtIndex != -1) {
							inputFile = inputFile.substring(0, fileExtIndex) + htmlExt;
						} else {
							inputFile = inputFile + htmlExt;
						}
						finp = new File(inputFile);
						if (!finp.exists()) continue;
						if (processedFiles.put(inputFile.toLowerCase(), true) != null) continue;
					}
					
					// Kept so the converted file, written to this name plus "temp", can replace
					// it.
					outputFileTemp = inputFile;
					
					outputFile = inputFile.concat("temp");
					
					// Lines are rewritten only when a prefix is set and the charsets differ
					// ignoring case. Otherwise the characters are copied unchanged.
					if ((fixStartStringLn > 0) && (outputCharset.compareToIgnoreCase(inputCharset) != 0)) { 

						inputStreamReader = new InputStreamReader(new FileInputStream(inputFile), inputCharset);

						rd = new BufferedReader(inputStreamReader);

						printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), outputCharset)); 

					 	String line = rd.readLine();
					 	while (line != null) {
					 		
					 	 
					 		// Only lines strictly longer than the prefix are inspected. A line
					 		// equal to the prefix is written as is.
					 		if (line.length() > fixStartStringLn) {
					 			if (line.substring(0, fixStartStringLn).toLowerCase().compareTo(fixStartStringLower) == 0) {
					 				
					 				// replace the input charset in the content-type declaration
					 				
					 				String lineLow = line.toLowerCase();
					 				int httpEquivIndex = lineLow.indexOf("http-equiv");
					 				if (httpEquivIndex != -1) { 
					 					int contentTypeIndex = lineLow.indexOf("content-type");
					 					if (contentTypeIndex > httpEquivIndex) {
					 						int charsetIndex = lineLow.indexOf("charset");
					 						if (charsetIndex != -1) {
					 							// Replaces the first match of the input charset name
					 							// after "charset", ignoring case. With output
					 							// "ISO-8859-1", "charset=utf-8" becomes
					 							// "charset=ISO-8859-1".
					 							int charsetValueIndex = lineLow.indexOf(inputCharset.toLowerCase(), charsetIndex); 
					 							
					 							if (charsetValueIndex != -1) {
					 								line = line.substring(0, charsetValueIndex) + outputCharset + line.substring(charsetValueIndex + inputCharset.length());
					 							}
					 						} 
					 					}
					 				}
					 			}
					 		}
		
							// println writes the platform line separator, so the file's own line
							// endings are not kept.
							printWriter.println(line);
							
							line = rd.readLine();
					 	}  
						
						
						printWriter.close();
						printWriter = null;
						
						rd.close();
						rd = null;

					} else {
			
						inputStreamReader = new InputStreamReader(new FileInputStream(inputFile), inputCharset);
						outputStreamWriter = new OutputStreamWriter(new FileOutputStream(outputFile), outputCharset);
						
						int bytesRead = -1;
						char[] buffer = new char[BUFFER_SIZE];
						
						while ((bytesRead = inputStreamReader.read(buffer, 0, BUFFER_SIZE)) != -1) {
							outputStreamWriter.write(buffer, 0, bytesRead);
						}
						
						outputStreamWriter.close();
						outputStreamWriter = null;
						inputStreamReader.close();
						inputStreamReader = null;
					}
					
					// All streams for this file are closed by now, which the delete and rename
					// need.
					File f = new File(outputFileTemp);
					if (!f.delete()) throw new BuildException("Cannot delete " + outputFileTemp);
					f = new File(outputFile);
					if (!f.renameTo(new File(outputFileTemp))) throw new BuildException("Cannot rename " + outputFile + " to " + outputFileTemp);
				}

			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new BuildException(e);
		} finally {
			try {
				if (outputStreamWriter != null) outputStreamWriter.close();
				if (inputStreamReader != null)  inputStreamReader.close();
				
				if (printWriter != null) printWriter.close();
				if (rd != null) rd.close();
				
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

	}
	
	/* 
	 * Check mandatory parameters for conversion.
	 */
	private void checkParameters() throws BuildException {
		
		
		if ((outputCharset == null) || (inputCharset == null)) {
			
			throw new BuildException("outputCharset, inputCharset attributes are required");
		} 
		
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
	
	/**
	 * A method to set fixed string.
	 * @param theString
	 */
	public void setFixStartString(String theString){
		fixStartString = theString;
	}
}
