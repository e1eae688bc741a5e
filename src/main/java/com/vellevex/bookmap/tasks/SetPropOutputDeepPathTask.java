/*
 * Sets output-deep-path to the folder of user.input.file.uri: it decodes three percent escapes,
 * then keeps the path up to its last separator and ends it with a slash.
 */
package com.vellevex.bookmap.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * The SetPropOutputDeepPathTask class implements an ANT task that sets the property
 * output-deep-path to the directory of the input file.
 */
public class SetPropOutputDeepPathTask extends Task {
	
	public void execute() throws BuildException {
		
		Project activeProject = getProject();
		
		if (activeProject != null) {
			
			// Set to empty first, so the property stays empty when the URI is unset or has no
			// separator.
			activeProject.setProperty("output-deep-path", "");
			
			String path = activeProject.getProperty("user.input.file.uri");
			if (path != null) {
		
						path = path.replaceAll("%20", " ");
						path = path.replaceAll("%23", "#");
						path = path.replaceAll("%7E", "~");

						int fileSepInd = path.lastIndexOf("/"); 
					
						// A backslash is searched only when there is no forward slash, so
						// C:\a\b.ditamap gives C:\a/ while mixed paths split at the last '/'.
						if (fileSepInd == -1) {
					
							fileSepInd = path.lastIndexOf("\\");
						}
						if (fileSepInd != -1) {

							activeProject.setProperty("copy.pdf.images.deep", "true");
							activeProject.setProperty("output-deep-path", (path.substring(0, fileSepInd) + "/")); 
						}
			}
		}
	}	
}
