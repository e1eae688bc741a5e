/*
 * Command-line entry point that reads options, loads a Spring XML bean file and runs the cleaner
 * on each target. main calls parseArgs first, which fills configFilename and targets; if no
 * targets are given, the current directory is used. The bean file must define beans named
 * cleanerConfig and ditaCleaner. A file target is cleaned directly, while a folder is searched
 * through FileUtil.getAllFiles for the configured extensions. A target that does not exist is
 * logged as a warning and skipped, and the remaining targets still run.
 */
package com.vellevex.dita.cleaner;

import com.vellevex.util.FileUtil;
import com.vellevex.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class CleanerApp {
	static Log log = LogFactory.getLog(DitaCleaner.class);


	/**
	 * Set only by the -c option; null means main looks for the default config.xml.
	 */
	private String configFilename;
	/**
	 * Non-option arguments, in the order given; main reads this list directly and adds "." to it
	 * when it is empty.
	 */
	ArrayList<String> targets = new ArrayList<String>();
	
	
	public static void main(String[] args) {
		CleanerApp app = new CleanerApp();
		app.parseArgs(args);

		if (app.targets.size()==0){
			app.targets.add(".");
		}
		Resource resource;
		// Looks for config.xml next to this class on the classpath; when the URL points inside
		// ditacleaner.jar, the path is cut at the jar name so that a config.xml in the jar's
		// folder is tried first, e.g.
		// file:/opt/lib/ditacleaner.jar!/com/vellevex/dita/cleaner/config.xml becomes
		// file:/opt/lib/config.xml.
		if (app.configFilename == null) { // use the default 'config.xml' file
			String configfilename = "config.xml";
			URL url = DitaCleaner.class.getResource(configfilename);
			configfilename = url.getPath();
			int x = configfilename.indexOf("ditacleaner.jar!");
			if (x >= 0) { // the url is from .jar file, so we try to find it in the parent dir
				configfilename = configfilename.substring(0, x) + "config.xml";
			}
			URL configUrl = UrlUtil.convertFileToUrlObj(configfilename);
			configfilename = UrlUtil.convertUrlToFile(configUrl);
			File configFile = new File(configfilename);
			// A config.xml found on disk takes precedence; otherwise the copy found on the
			// classpath is loaded from its URL.
			if(configFile.exists()){
				resource = new FileSystemResource(configfilename);
			}
			else{
				resource = new UrlResource(url);
			}
		} else {
			resource = new FileSystemResource(app.configFilename);
		}

		// Beans are looked up by name, so a bean file without cleanerConfig or ditaCleaner makes
		// getBean throw.
		BeanFactory factory = new XmlBeanFactory(resource);
		ICleanerConfig cleanerConfig = (ICleanerConfig) factory.getBean("cleanerConfig");
		IDitaCleaner ditaCleaner = (IDitaCleaner) factory.getBean("ditaCleaner");

		for (String targetString : app.targets) {
			File targetFile = new File(targetString);
			if (targetFile.exists()) {
				if(targetFile.isFile()){
					ditaCleaner.clean(targetFile);
				}
				else if (targetFile.isDirectory()) {
					if (cleanerConfig.isLogging()) {
						try {
							log.info("Start cleaning folder\t:\t"
									+ targetFile.getCanonicalPath());
						} catch (IOException e) {
							log.error(e);
						}
					}
					// Collects the files under the folder that match the configured extensions and
					// cleans each one; the start and end lines for the folder are logged only when
					// logging is on.
					List<File> targets = FileUtil.getAllFiles(targetFile,
							cleanerConfig.getFileExtensions());
					
					for (File target: targets){
						ditaCleaner.clean(target);
					}
					if (cleanerConfig.isLogging()) {
						try {
							log.info("End cleaning folder\t:\t"
									+ targetFile.getCanonicalPath());
						} catch (IOException e) {
							log.error(e);
						}
					}				
				}
			} else {
				log.warn("File or folder does not exist\t:\t" + targetString);
			}

		}
	}
	
	/**
	 * Splits args into options and targets. An argument starting with "-" must be -c and may
	 * appear only once, and -c takes the next argument as the config path. Any breach prints usage
	 * and exits with status -1. Example: "-c my.xml a.dita docs" sets configFilename to my.xml and
	 * targets to [a.dita, docs].
	 */
	public void parseArgs(String[] args) {
		List<String> validParams = Arrays.asList("-c");
		// Options already seen, used to reject a second -c.
		ArrayList<String> inputedParams = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) { // command line parameters
				if (!validParams.contains(args[i])) { // invalid parameter
					System.out.println("Invalid parameter: " + args[i]);
					printUsage();
					System.exit(-1);
				}
				if (inputedParams.contains(args[i])){ // duplicated parameter
					System.out.println("Duplicated parameter: " + args[i]);
					printUsage();
					System.exit(-1);
				}
				else {
					inputedParams.add(args[i]);
				}
				if (args[i].equals("-c")) {
					// The path is missing if -c is the last argument or if the next argument also
					// starts with "-".
					if (i + 1 < args.length && ! args[i+1].startsWith("-")){
						// The pre-increment consumes the path, so it is not also added as a
						// target.
						this.configFilename = args[++i];
					}
					else{// missing parameter
						System.out.println("Invalid parameter! Command line parameter \"-c\" must be followed by a config file path.");
						printUsage();
						System.exit(-1);
					}
				}
				
			}
			else{
				this.targets.add(args[i]);
			}
		}
	}

	/**
	 * Called by every parseArgs error path just before it exits.
	 */
	private static void printUsage() {
		System.out.println("Usage:\n" +
				"CleanerApp [-c config_file_path] [(file|folder)*]\n" +
				"\t options: \n" +
				"\t -c\t\t to specify the configuration file config_file. If ommitted, the default config.xml will be used.\n" +
				"\t file|folder\t one or more target files to be cleaned, or folders which will be searched for all files matching the file extensions specified in config file.");
	}	
}
