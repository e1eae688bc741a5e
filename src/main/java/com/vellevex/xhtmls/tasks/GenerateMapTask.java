/*
 * Writes a DITA map file at outputFile holding one topicref chosen from the job's
 * fullditatopiclist. execute checks the parameters, opens the output as UTF-8, and writes the XML
 * declaration and a DOCTYPE pointing at dtdFile. It then reorders the topic list so the topic
 * named after the output file comes first, and emits a topicref for the first entry. That entry's
 * navtitle comes from a SAX pass with DefaultHandlerImpl, which shares the navtitle and titleBuf
 * fields with the task and stops at the first closing title element.
 */
package com.vellevex.xhtmls.tasks;

import com.vellevex.utils.xmutils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.dita.dost.ant.ExtensibleAntInvoker;
import org.dita.dost.util.Job;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GenerateMapTask extends Task {
	private String			ditaTempDir			= null;
	private String			dtdFile				= null;
	private String			outputFile			= null;
	private Set<String> 	fullditatopiclist	= null;
	private String			navtitle			= "";
	private StringBuffer	titleBuf			= null;
	
	public GenerateMapTask () {
	}

	@Override
	public void execute() throws BuildException {
		checkParameters();
		
		PrintWriter out = null;
		// Created for each run because DefaultHandlerImpl appends title text into this shared
		// buffer.
		titleBuf = new StringBuffer(4096);

		try{
			Project activeProject = getProject();
			if (activeProject != null) {
				
				Job job = ExtensibleAntInvoker.getJob(activeProject);
			
                //	delete output file if it already exists
				File fileP = new File (outputFile);
				if (fileP.exists()) {
					fileP.delete();
				}

				FileOutputStream fouts = new FileOutputStream (fileP);
				OutputStreamWriter outw = new OutputStreamWriter (fouts,"utf-8");
				out = new PrintWriter(new BufferedWriter(outw));
				
				// The DTD path becomes a file: URL with forward slashes, so on Windows
				// C:\dtd\map.dtd becomes file:C:/dtd/map.dtd.
				String sDtdFile = dtdFile;
				sDtdFile = sDtdFile.replace (File.separatorChar, '/');
				if (!sDtdFile.startsWith("file:")) {
					sDtdFile = "file:" + sDtdFile;
				}
				
				out.println ("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				out.println ("<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"" + sDtdFile + "\">");
				out.println ("<map>");
				
		        //	Reorder topic list to have main one in first position
				String firstTopic = outputFile.substring(0, outputFile.length() - 7) + "xml";
				// firstTopic drops the last seven characters of outputFile and appends xml, so
				// out/guide.ditamap gives out/guide.xml; it is matched case-insensitively against
				// each topic's temp-dir path.
				String revFullditatopiclist = "";
				String revFirstTopic = "";
		        // The job's set replaces any list given through setFullditatopiclist, although
		        // checkParameters still requires that attribute.
		        fullditatopiclist = job.getSet("fullditatopiclist"); 
				for (String topicPath : fullditatopiclist) {
					if (firstTopic.compareToIgnoreCase(ditaTempDir + "/" + topicPath) != 0) {
		        		// Other topics are prepended, so they end up in reverse iteration order.
		        		revFullditatopiclist = topicPath + "," + revFullditatopiclist;
					} else {
						revFirstTopic = topicPath;
					}
				}
        		// If no topic matched, the string starts with a comma; StringTokenizer skips empty
        		// tokens, so for a set a,b,c the first token is c.
        		revFullditatopiclist = revFirstTopic + "," + revFullditatopiclist;

				StringTokenizer tok	= new StringTokenizer (revFullditatopiclist, ",", false); 
				// Only the first token is turned into a topicref.
				if (tok.hasMoreTokens()) {
					String href = ditaTempDir + "/" + tok.nextToken();
					href = href.replace(File.separatorChar, '/');
					String documentPath = xmutils.getRelativePath (outputFile, href);
					
					if (xmutils.isDITAFile(href)) {
						navtitle = "";
			            try {
			            	File file = href.startsWith("file:") ? new File(new URI(href)) : new File(href);
			
			            	if(!file.exists()) {
			            		throw new Exception("File does not exist");
			            	}
			            	if(!file.canRead()) {
			            		throw new Exception("Can't read input file");
			            	}

			            	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			                SAXParser saxParser = saxParserFactory.newSAXParser();
			                
			                // The handler throws SAXException after the first title; the empty
			                // catch absorbs that along with missing-file, unreadable-file and
			                // parse failures, keeping whatever navtitle was set.
			                saxParser.parse(file, new DefaultHandlerImpl());
			            }
			            catch (Exception e) {
			            }
			            // Without a title, the relative document path is used as the navtitle.
			            if (navtitle.equals("")) {
			            	navtitle = documentPath;
			            }
			            out.println("<topicref href=\"" + escapeAttribute(documentPath) + "\" scope=\"local\" navtitle=\"" + escapeAttribute(navtitle) + "\"/>");
					}
				}
				out.println ("</map>");
				// Closing the PrintWriter flushes and closes the wrapped writer and stream, so the
				// later close calls, including the one in finally, have no further effect.
				out.close();
						
		        outw.close();
				fouts.close();
			}
		} catch (IOException e) {
			throw new BuildException ("Error creating temporary map file", e, this.getLocation());
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	//	escape characters that would break a double-quoted XML attribute value
	private static String escapeAttribute (String value) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// a<"b becomes a&lt;&quot;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	
	private void checkParameters () throws BuildException
	{
		if (outputFile == null || dtdFile == null || fullditatopiclist == null || ditaTempDir == null){
			throw new BuildException ("outputFile, dtdFile, ditaTempDir, fullditatopiclist attributes is required");
		}
	}
    public void setOutputFile(String theOutputFile) {
        // Slashes are normalized so outputFile compares against the forward-slash paths built in
        // execute.
        outputFile = theOutputFile.replace(File.separatorChar, '/');
    }

    public void setDtdFile(String theDtdFile) {
        dtdFile = theDtdFile;
    }
	
    public void setDitaTempDir (String theDitaTempDir) {
    	ditaTempDir = theDitaTempDir.replace(File.separatorChar, '/');
    }
	
    public void setFullditatopiclist (String fullditatopiclist) {
    	// A LinkedHashSet keeps the comma-separated order and drops duplicates.
    	this.fullditatopiclist = new LinkedHashSet<String>(Arrays.asList(fullditatopiclist.split(",")));
    }
    
    
    private class DefaultHandlerImpl extends DefaultHandler 
    {
    	/**
    	 * Stays true once a title element opens, so text is collected from then on.
    	 */
    	boolean bTitleFound = false;
    	
        @Override
        public void startElement (String uri, String localName, 
                String qName, Attributes attributes) throws SAXException {
        	if (qName == "title") {
        		bTitleFound = true;
        		// Clears the buffer shared with the task so only the current title's text is kept.
        		titleBuf.setLength(0);
        	}
        }

        @Override
        public void endElement(String uri, String localName, 
                String qName) throws SAXException {
        	if (bTitleFound && qName.equals("title")) {
        		navtitle = titleBuf.toString();
        		// Throwing ends the parse at the first complete title; execute ignores the
        		// exception.
        		throw new SAXException ("Search finished");
        	}
        }

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (bTitleFound) {
    			titleBuf.append(ch, start, length);
			}
		}
    }

}
