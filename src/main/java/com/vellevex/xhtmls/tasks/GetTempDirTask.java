/*
 * Sets the Ant property named by ditaTempDirProperty to the directory of the user's input file,
 * found by stripping dita.input.filename from the end of user.input.file and adding a trailing
 * slash. When either property is missing or nothing usable remains, the property is set to an
 * empty string.
 */
package com.vellevex.xhtmls.tasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class GetTempDirTask extends Task {
	private String			ditaTempDirProperty	= null;

	public void execute() throws BuildException {
		checkParameters();
		
		String sOut = "";
		
		Project activeProject = getProject();
		if (activeProject != null) {
        	String sUserInputFile = activeProject.getProperty("user.input.file");
        	if (sUserInputFile != null) {
        		sUserInputFile = sUserInputFile.replace(File.separatorChar, '/');
        		String sDitaInputFilename  = activeProject.getProperty("dita.input.filename");
        		if (sDitaInputFilename != null && sUserInputFile.length() > sDitaInputFilename.length()) {
        			if (sUserInputFile.toLowerCase().endsWith("/" + sDitaInputFilename.toLowerCase())) {
        				// For user.input.file C:/docs/guide.ditamap and dita.input.filename
        				// guide.ditamap, the suffix and its slash are removed, giving C:/docs; the
        				// suffix match ignores case.
        				sUserInputFile = sUserInputFile.substring (0, sUserInputFile.length() - (sDitaInputFilename.length() + 1));
        			} else if (sUserInputFile.toLowerCase().endsWith(sDitaInputFilename.toLowerCase())) {
        				sUserInputFile = sUserInputFile.substring (0, sUserInputFile.length() - sDitaInputFilename.length());
        			}
    				// A result that is empty or just / leaves sOut empty; otherwise a trailing
    				// slash is ensured.
    				if (sUserInputFile.length() > 0 && !(sUserInputFile.length() == 1 && sUserInputFile.compareTo("/") == 0)) {
    					if (sUserInputFile.endsWith("/")) {
    						sOut = sUserInputFile;
    					} else {
    						sOut = sUserInputFile + "/";
    					}
    				}
    			}
        	}
		}

		activeProject.setProperty(ditaTempDirProperty, sOut);
	}

	private void checkParameters () throws BuildException
	{
		if (ditaTempDirProperty == null){
			throw new BuildException ("ditaTempDirProperty attribute is required");
		}
	}
	
	public void setditaTempDirProperty (String theDitaTempDirProperty) {
		ditaTempDirProperty = theDitaTempDirProperty.replace(File.separatorChar, '/');
	}
}
