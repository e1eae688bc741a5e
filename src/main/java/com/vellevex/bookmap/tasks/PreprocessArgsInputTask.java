/*
 * Rewrites the args.input property in place, percent-encoding spaces, hash signs and tildes;
 * nothing changes when the project or the property is absent.
 */
package com.vellevex.bookmap.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class PreprocessArgsInputTask extends Task {
	
	public void execute() throws BuildException {
		
		Project activeProject = getProject();
		
		if (activeProject != null) {
			String path = activeProject.getProperty("args.input");
			
			
			if (path != null)
			{ 
						// replaceAll takes regular expressions, but each of these three patterns
						// matches its character literally.
						path = path.replaceAll(" ", "%20");
						path = path.replaceAll("#", "%23");
						path = path.replaceAll("~", "%7E");

						activeProject.setProperty("args.input", path);
			}  
		}
		
	}
}
