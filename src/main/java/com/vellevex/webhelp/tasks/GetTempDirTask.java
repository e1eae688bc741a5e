package com.vellevex.webhelp.tasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Task for calculating the temporary directory that the DITA-OT creates
 * as a working directory when running a transformation.
 * The temporary directory is calculated as the path of the input file (the
 * user.input.file property) with the file name given by dita.input.filename removed.
 *
 *
 * this task receives the following input attributes:
 * ditaTempDirProperty - ant property holding the determined temporary directory or empty string if there is no temporary directory
 *
 */

public class GetTempDirTask extends Task {

    private String ditaTempDirProperty = null;

    /**
     * Default constructor.
     */
    public GetTempDirTask() {
    }

    public void execute() throws BuildException {
        checkParameters();

        String sOut = "";

        Project activeProject = getProject();
        if (activeProject != null) {
            String sUserInputFile = activeProject.getProperty("user.input.file");
            if(sUserInputFile != null)  {
                // Separators become "/" so the suffix checks below work on Windows paths.
                sUserInputFile = sUserInputFile.replace(File.separatorChar, '/');
                String sDitaInputFilename = activeProject.getProperty("dita.input.filename");
                // Requiring the input path to be strictly longer than the name means stripping
                // leaves at least one character; otherwise the output stays empty.
                if((sDitaInputFilename != null) && (sUserInputFile.length() > sDitaInputFilename.length())) {
                    // The name is matched case-insensitively and removed together with its leading
                    // "/", e.g. "C:/docs/map.ditamap" with "map.ditamap" gives "C:/docs", then
                    // "C:/docs/".
                    if (sUserInputFile.toLowerCase().endsWith("/" + sDitaInputFilename.toLowerCase())) {
                        sUserInputFile = sUserInputFile.substring(0, sUserInputFile.length() - (sDitaInputFilename.length() + 1));
                    } else if (sUserInputFile.toLowerCase().endsWith(sDitaInputFilename.toLowerCase())) {
                        // Without a separator before the name, only the name is removed, e.g.
                        // "xmap.ditamap" gives "x/".
                        sUserInputFile = sUserInputFile.substring(0, sUserInputFile.length() - sDitaInputFilename.length());
                    }
                    // An empty result or a bare root "/" yields an empty string rather than a
                    // directory.
                    if ((sUserInputFile.length() > 0) && !((sUserInputFile.length() == 1) && (sUserInputFile.compareTo("/") == 0))) {
                        // make sure the resulting directory ends with a "/"
                        if(sUserInputFile.endsWith("/")) {
                            sOut = sUserInputFile;
                        } else {
                            sOut = sUserInputFile + "/";                            
                        }
                    }
                }
            }
        }
        // set the calculated value into the ditaTempDirProperty, even if this is an empty string
        activeProject.setProperty(ditaTempDirProperty, sOut);
    }


    private void checkParameters() throws BuildException {
        if (this.ditaTempDirProperty == null) {
            throw new BuildException("ditaTempDirProperty attribute is required");
        }
    }

    /**
     * @param theDitaTempDirProperty the DitaTempDirProperty to set
     */
    public void setditaTempDirProperty(String theDitaTempDirProperty) {
        this.ditaTempDirProperty = theDitaTempDirProperty.replace(File.separatorChar, '/');
    }

}
