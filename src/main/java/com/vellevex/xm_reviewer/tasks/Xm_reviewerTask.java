/*
 * Injects reviewer links into the DITA files staged in dita.temp.dir and writes each changed file
 * back in place. checkParameters reads the build properties, the job's fullditamapandtopiclist and
 * an optional resolver XML into reviewerHash. execute calls it first, because every later lookup
 * depends on those fields. execute then works out one link for the input map and passes each
 * listed DITA file that gets a link to addReviewerHref. addReviewerHref prepends a paragraph to
 * each body that carries xtrf; the paragraph holds a TOPIC link and, when a map link exists, a MAP
 * link. A single static DOMParser does all parsing, so each document is taken with getDocument
 * before the next parse.
 */
package com.vellevex.xm_reviewer.tasks;

import com.vellevex.utils.xmutils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.dita.dost.log.DITAOTJavaLogger;
import org.dita.dost.util.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class Xm_reviewerTask extends Task {
	/**
	 * Base URL that is put in front of ?projectid=...; the value LFS, in any letter case, switches
	 * the task to local mode.
	 */
	private String xmrvHost = null;	// path to xm_reviewer server
	/**
	 * Paths of the job's map and topic files, relative to ditaTempDir; a path may end in a
	 * #fragment.
	 */
	private Set<String> fullditamapandtopiclist = null;
	private String ditaTempDir = null;			// path to dita temp dir
	private String reviewerUrlResolver = "";	// used by XM Reviewer 
	private String inputSrcDir = null;			// path to dita source dir
	private String inputSrcFile = null;			// path to dita input file (usually full ditamap path)
	private String inputSrcProjectID = null;	// projectID - optional
	private boolean isUseSourcePathAsHref = false; 	// use inputSrcDir as Reviewer projectID
	/**
	 * In local mode, fallback links start from the source file path instead of the host, and every
	 * generated xref gets an onclick.
	 */
	boolean lfs = false; 		//Local FileSystem - used for serve local version of reviewer
	/**
	 * Link to the input map; when it is non-null, a MAP link is added beside every TOPIC link.
	 */
	private String mapHrefAttr = null;
	private Random randomSrc = null;
	/**
	 * Keys are lowercased originalURL values with the platform separator turned into '/'; values
	 * are targetURL, plus &targetType=... when a type is given.
	 */
	private Hashtable<String, String> reviewerHash = null;	// used by XM Reviewer

	// ANT Logger for output xm_reviewer messages
	private DITAOTJavaLogger javaLogger=new DITAOTJavaLogger();

	// This is for parsing XML
	private static DOMParser parser = new DOMParser(); 
	static {// print parser warnings and errors to the console
		// Parser messages are only printed to standard output; they never reach the Ant logger.
		try {
			parser.setFeature("http://xml.org/sax/features/namespaces", true);
			parser.setErrorHandler(new ErrorHandler()  {
				public void warning(SAXParseException exception) {  System.out.println(exception);  }
				public void error(SAXParseException exception)   {  System.out.println(exception);  }
				public void fatalError(SAXParseException exception) {  System.out.println(exception);  }
			});
		} catch (Exception e)  { e.printStackTrace(); }
	}
	
	public void execute() throws BuildException {
    	checkParameters();
      	try {
      		randomSrc = new Random();
      		
    	    // Set only here, before any link is built, because GetReviewerRefFromDoc and
    	    // addReviewerHref both read lfs.
    	    if(xmrvHost.compareToIgnoreCase("LFS") == 0) {
    	    	lfs = true;
    	    }

    	    if (xmutils.isDITAMapFile(ditaTempDir+"/"+inputSrcFile))
    	    {
      	      parser.parse(ditaTempDir+"/"+inputSrcFile);
      	      Document document = parser.getDocument();
      	      // A vellevex-link-to-src instruction inside the map takes precedence over the
      	      // resolver table and the fallback.
      	      String sRevRef = GetReviewerRefFromDoc(document);
      	      if (sRevRef.length() > 0)
      	    	  mapHrefAttr = sRevRef+"&ts="+Integer.toString(randomSrc.nextInt());
      	      else {
      	    	  // there is not RV url for MAP in doc
      	    	  // check if MAPs could be resolved
      	    	  String testStr = "";
      	    	  // The lookup key uses the project ID when one is set, else the source directory;
      	    	  // for example, project P and file guide.ditamap give p/guide.ditamap.
      	    	  if ((inputSrcProjectID != null) && (inputSrcProjectID.length() > 0))
      	    		  testStr = inputSrcProjectID + "/" + inputSrcFile;
      	    	  else
      	    		  testStr = inputSrcDir + "/" + inputSrcFile;
      	   		  // Lowercased and '/'-separated so it matches the keys that checkParameters
      	   		  // stored.
      	   		  testStr = testStr.toLowerCase().replace(File.separatorChar,'/');
            	  mapHrefAttr = reviewerHash.get(testStr);
            	  // Fallback: with host H, no project ID, source dir docs and file guide.ditamap,
            	  // this gives H?projectid=docs&docid=guide.ditamap&ts=N. In local mode,
            	  // docs/guide.ditamap takes the place of H.
            	  if ((mapHrefAttr == null || mapHrefAttr.length() == 0) && isUseSourcePathAsHref == true){
            		  String host = null;	
            		  if (lfs){
            			  host = inputSrcDir+"/"+inputSrcFile;
            		  } else{
	                      host = this.xmrvHost;
            		  }
                      if ((inputSrcProjectID == null) || (inputSrcProjectID.length() <= 0))
                      {
                              mapHrefAttr = host + "?projectid=" + inputSrcDir + "&docid=" + inputSrcFile + "&ts="+Integer.toString(randomSrc.nextInt());
                      } else {
                              mapHrefAttr = host + "?projectid=" + inputSrcProjectID + "&docid=" + inputSrcFile  + "&ts="+Integer.toString(randomSrc.nextInt());
                      }
      	    	  }
      	    	  // mapHrefAttr stays null when the table has no entry and the fallback is off, so
      	    	  // no MAP links are added.
      	    	  if (mapHrefAttr != null)
      	    		  mapHrefAttr = mapHrefAttr.replace(File.separatorChar,'/');      	    	  
      	      }
    	    }

    	    // Traverse fulditamapandtopiclist
    	    for (String refPath : fullditamapandtopiclist)
    	    {
        	      String inputSrc = refPath.replace(File.separatorChar,'/');

            	  // strip the fragment, resolve against the temp dir
            	  // and add the RV link to each DITA file
    	    	 int inds = inputSrc.indexOf("#");
    	    	 // The fragment is dropped, for example topics/a.dita#t1 becomes topics/a.dita, so
    	    	 // the path names the file on disk.
    	    	 inputSrc = (inds == -1) ? inputSrc : inputSrc.substring(0, inds);
    	    	 String href = ditaTempDir + "/" +inputSrc;
    	    	 href = href.replace(File.separatorChar,'/');
    	    	 String hrefAttr = "";
    	    	 if (xmutils.isDITAFile(href))
    	    	 {
    	             String testStr = "";
    	             if ((inputSrcProjectID != null) && (inputSrcProjectID.length() > 0))
    	                     testStr = inputSrcProjectID + "/" + inputSrc;
    	             else
    	                     testStr = inputSrcDir + "/" + inputSrc;
    	             testStr = testStr.toLowerCase().replace(File.separatorChar,'/');
    	             // The table link gets no ts here; addReviewerHref appends one when it writes
    	             // the TOPIC href.
    	             hrefAttr = reviewerHash.get(testStr);

                     if ((hrefAttr == null || hrefAttr.length() == 0) && isUseSourcePathAsHref == true) {
                             String host = null;	
                             if (lfs){
                                     host = inputSrcDir +"/"+ inputSrc;
                             } else{
                                 host = this.xmrvHost;
                             }
                             if ((inputSrcProjectID == null) || (inputSrcProjectID.length() <= 0))
                             {
                                     hrefAttr = host + "?projectid=" + inputSrcDir+"&docid="+inputSrc;
                             } else {
                                     hrefAttr = host + "?projectid=" + inputSrcProjectID+"&docid="+inputSrc;
                             }
                     }

                     // A null link skips the file entirely, so a file's own vellevex-link-to-src
                     // instruction is only read when the table or the fallback produced a link.
                     if (hrefAttr != null) {
                             hrefAttr = hrefAttr.replace(File.separatorChar,'/');
                             addReviewerHref(href, hrefAttr );
                     }
    	    	 }
    	    }
      	} catch(Exception e) { 
      	  	// Any failure ends the walk over the remaining files; it is logged and does not fail
      	  	// the build.
      	  	javaLogger.error(e.getMessage(), e);
      	}
	}

  /**
   * Reads a value written as name="value". For documentId="a/b.dita" serverID="p1", documentId=
   * yields a/b.dita, which ends at the quote before the space. serverID= finds no quote-space
   * after it, so it takes everything up to the last character: p1. A name that is absent, or an
   * empty value, gives "".
   */
  private String  GetAttrFromString(String src, String attrName)
  {
      String sRet = "";
      int ind = src.indexOf(attrName);
      if (ind != -1) {
              int ind1 = src.indexOf("\" ", ind);
              if (ind1 == -1) {
                      // This is the last-attribute case: the final character of src is taken as
                      // the closing quote and is cut off.
                      if ((ind+attrName.length()+1) < src.length()-1)
                              sRet = src.substring(ind+attrName.length()+1, src.length()-1);
              }
              else
                      if ((ind+attrName.length()+1) < ind1)
                              sRet = src.substring(ind+attrName.length()+1, ind1);
      }
      return sRet;
  }

  /**
   * Scans only the direct children of the root element for an vellevex-link-to-src processing
   * instruction. The first one carrying documentId or documentIdAlt decides the result. The order
   * is: resolver entry for documentId, then for documentIdAlt, then a URL built from the host (in
   * local mode the source file path) and serverID. Returns "" when nothing matches or on any error.
   */
  private String GetReviewerRefFromDoc(Document document)
  {
    try {
		    Element doc = document.getDocumentElement();
		    NodeList nl = doc.getChildNodes();
	        for (int i = 0 ; i < nl.getLength(); i++){
		    	Node n = nl.item(i);
		    	if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE){
		    		String documentId="documentId=";
		    		if (n.getNodeName().equalsIgnoreCase("vellevex-link-to-src")) {
		    			String srcDocID = GetAttrFromString(n.getTextContent(),documentId);
		    			String serverID = "serverID=";
		    			String srcProjectID = GetAttrFromString(n.getTextContent(),serverID);
		    			String documentIdAlt="documentIdAlt=";
		    			String srcDocIDAlt = GetAttrFromString(n.getTextContent(),documentIdAlt);

		    			if (srcDocID.length() >0 ) {
		    				// A table entry for the document ID wins over one for the alternate ID
		    				// and over any URL built here.
		    				String mapID = reviewerHash.get(srcDocID.toLowerCase().replace(File.separatorChar,'/'));
		    				if (mapID != null && mapID.length() > 0)
		    					return mapID;
		    				
		    				if (srcDocIDAlt.length() > 0)
		    					mapID = reviewerHash.get(srcDocIDAlt.toLowerCase().replace(File.separatorChar,'/'));
		    				if (mapID != null && mapID.length() > 0)
		    					return mapID;
		    				
		    				if (srcProjectID.length() > 0) {
		    	            	  // In local mode the base is the source path of the document
		    	            	  // instead of xmrvHost; no ts is added here.
		    	            	  return (lfs ? inputSrcDir + "/" + srcDocID : xmrvHost)+"?projectid=" + srcProjectID + "&docid=" + srcDocID;
		    	              }
		    	              else {
		    	            	  return (lfs ? inputSrcDir + "/" + srcDocID : xmrvHost)+"?docid=" + srcDocID;
		    	              }
		    			}
		    			else
		    				if (srcDocIDAlt != null && srcDocIDAlt.length() > 0) {
			    				String mapID = reviewerHash.get(srcDocIDAlt.toLowerCase().replace(File.separatorChar,'/'));
			    				if (mapID != null && mapID.length() > 0)
			    					return mapID;
			    				if (srcProjectID.length() > 0)
			    					return (lfs ? inputSrcDir + "/" + srcDocIDAlt : xmrvHost)+"?projectid="+  srcProjectID +"&docid="+ srcDocIDAlt;
			    				else
			    					return (lfs ? inputSrcDir + "/" + srcDocIDAlt : xmrvHost)+"?docid="+ srcDocIDAlt;
		    				}
		    		}
		    	}
		    } 
	} catch(Exception e) { 
  		javaLogger.error(e.getMessage(), e);
	}
    return "";
  }

  private void addReviewerHref(String srcDocPath, String inputSrcPath )
  {
	try {
      // Reusing the shared parser replaces the map document parsed in execute, which is no longer
      // used by then.
      parser.parse(srcDocPath);
      Document document = parser.getDocument();
      String sRevRef = GetReviewerRefFromDoc(document);
      // The file's own processing instruction replaces the link passed in by execute.
      if (sRevRef.length() > 0)
    	  inputSrcPath = sRevRef;
      if (inputSrcPath.length() == 0) return;

	  // A link found in the instruction may itself be a resolver key, so it is looked up once
	  // more.
	  String mapID = reviewerHash.get(inputSrcPath.toLowerCase().replace(File.separatorChar,'/'));
	  if (mapID != null && mapID.length() > 0)
	  	  inputSrcPath = mapID;

      Element doc = document.getDocumentElement();
      boolean bSaveDoc = false;
      // Matches every element whose class contains topic/body, at any depth, including nested
      // topics.
      String xpath = "//*[contains(@class,'topic/body')]";
      NodeList listHrefsEntries = XPathAPI.selectNodeList(doc, xpath, doc);
      // xtrc values count up per file from 1000 across all inserted elements; for example, the
      // first body gets p:1000, xref:1001 and xref:1002, and the next body starts at p:1003.
      int xtrc =1000;
      for (int row=0;row<listHrefsEntries.getLength();row++){
              Node node=listHrefsEntries.item(row);
    		  NamedNodeMap attrs = node.getAttributes();
              
              Node hrNode = attrs.getNamedItem("xtrf");
              // Bodies without xtrf are left unchanged; the new elements copy xtrf from their
              // body.
              if (hrNode != null ) {
            	  // prepend a paragraph with the reviewer links to each topic body
                  Element newP = document.createElement("p");
                  newP.setAttribute("class","- topic/p ");
                  newP.setAttribute("xtrf",hrNode.getNodeValue());
                  newP.setAttribute("xtrc","p:"+Integer.toString(xtrc++));
                  Node newPText1=null;
                  if (lfs) {
                	  newPText1 = document.createTextNode(" OPEN SOURCE ");
                  }else {
                	  newPText1 = document.createTextNode(" REVIEW ");
                  }
                  newP.appendChild(newPText1);

                  Element newXref = document.createElement("xref");
                  newXref.setAttribute("class","- topic/xref ");
                  newXref.setAttribute("xtrf",hrNode.getNodeValue());
                  newXref.setAttribute("xtrc","xref:"+Integer.toString(xtrc++));

                  newXref.setAttribute("format","htm");
                  newXref.setAttribute("scope","external");
                  // Each TOPIC link gets its own random ts value; the MAP link reuses mapHrefAttr
                  // unchanged.
                  newXref.setAttribute("href",inputSrcPath + "&ts="+Integer.toString(randomSrc.nextInt()));
                  if (lfs)
                	  newXref.setAttribute("onclick","return open_in_vellevex(href);");

                  Node newXrefText=document.createTextNode("TOPIC");                
                  newXref.appendChild(newXrefText);
                          
                  newP.appendChild(newXref);
                  bSaveDoc = true;
                  
                  if (this.mapHrefAttr != null)
                  {
		                  newPText1 = document.createTextNode(" OR ");
		                  newP.appendChild(newPText1);
		                  Element newMapXref = document.createElement("xref");
		                  newMapXref.setAttribute("class","- topic/xref ");
		                  newMapXref.setAttribute("xtrf",hrNode.getNodeValue());
		                  newMapXref.setAttribute("xtrc","xref:"+Integer.toString(xtrc++));
		                  newMapXref.setAttribute("format","htm");
		                  newMapXref.setAttribute("scope","external");
		                  newMapXref.setAttribute("href",this.mapHrefAttr);
		                  if (lfs)
		                	  newMapXref.setAttribute("onclick","return open_in_vellevex(href);");

		                  Node newMapText=document.createTextNode("MAP");                
		                  newMapXref.appendChild(newMapText);
		                          
		                  newP.appendChild(newMapXref);
                  }
                  
                  // The paragraph goes in as the first child, so it appears before the existing
                  // body content.
                  node.insertBefore(newP,node.getFirstChild());
              }
      }
	  // Files are rewritten only when at least one paragraph was inserted.
	  if (bSaveDoc) {
		 saveDomDocument(document, srcDocPath );
	  }
	} catch(Exception e) { 
	  	javaLogger.error(e.getMessage(), e);
	}
  }

	private void checkParameters() throws BuildException{
		// A new table on each call, so entries from an earlier run do not carry over.
		reviewerHash=new Hashtable<String, String>();

		Project activeProject = getProject();
		if(activeProject != null){
			xmrvHost = activeProject.getProperty("args.xmrv.host");
			ditaTempDir = activeProject.getProperty("dita.temp.dir");

			Job job = null;
			try {
				// Reads the job data in ditaTempDir; an IOException here stops the build.
				job = new Job(new File(ditaTempDir));
			} catch (IOException e) {
				throw new BuildException(e);
			}
			fullditamapandtopiclist = job.getSet("fullditamapandtopiclist");
			inputSrcDir = activeProject.getProperty("user.input.dir");
			inputSrcFile = activeProject.getProperty("user.input.file");
			inputSrcProjectID = activeProject.getProperty("args.xmrv.project_id");
			String s = activeProject.getProperty("args.xmrv.useSourcePathAsHref");
			// Only the text true, in any letter case, enables the source-path fallback.
			if (s != null && s.equalsIgnoreCase("true"))
				isUseSourcePathAsHref = true;
			reviewerUrlResolver = activeProject.getProperty("args.xmrv.urlresolver");
			
			if (reviewerUrlResolver != null && reviewerUrlResolver.length() > 0) {
		      	try {
			      parser.parse(reviewerUrlResolver);
			      Document document = parser.getDocument();
			      Element doc = document.getDocumentElement();
			      NodeList nodes = XPathAPI.selectNodeList(doc, "//Resolve",doc);
			      for (int i = 0 ; i < nodes.getLength() ; i++){
			        Node node = nodes.item(i);
			        NamedNodeMap attrs = node.getAttributes();
			        // A Resolve element missing one of these three attributes causes an error;
			        // loading stops there, the error is logged, and the entries read before it are
			        // kept.
			        String originalURL = attrs.getNamedItem("originalURL").getNodeValue();
			        String targetURL = attrs.getNamedItem("targetURL").getNodeValue();
			        String targetType = attrs.getNamedItem("targetType").getNodeValue();
			        
			        // Entries with an empty originalURL are ignored; a later entry with the same
			        // normalized key overwrites an earlier one.
			        if (originalURL.length() > 0) {
			        	if (targetType.length() > 0)
				        	reviewerHash.put(originalURL.toLowerCase().replace(File.separatorChar,'/'), targetURL+"&targetType="+targetType);
			        	else
			        		reviewerHash.put(originalURL.toLowerCase().replace(File.separatorChar,'/'), targetURL);
			        }
			      }
		    	} catch(Exception e) { 
		    		javaLogger.error(e.getMessage(), e);
		    	}
			}
		}
		// With no Ant project all three stay null, so this check fails the build.
		if (xmrvHost == null || fullditamapandtopiclist == null || ditaTempDir == null) {
			throw new BuildException("args.xmrv.host, fullditamapandtopiclist, ditaTempDir parameters are required");
		}
	}
	
	public void saveDomDocument(Document doc, String path)
	{
	    try {
		        Source source = new DOMSource(doc);
		        File file = new File(path);
		        // The existing file is deleted before it is opened for writing again.
		        if(file.exists()){
		          file.delete();
		        }
		        FileOutputStream fouts = new FileOutputStream(file);
		        OutputStreamWriter outw = new OutputStreamWriter(fouts, "utf-8");
		        Result result = new StreamResult(outw);
		        // An identity transform serializes the DOM unchanged through the UTF-8 writer;
		        // every failure is logged, not thrown.
		        Transformer xformer = TransformerFactory.newInstance().newTransformer();
		        xformer.transform(source, result);
		        outw.flush();
		        outw.close();
		        fouts.flush();
		        fouts.close();
	        } catch (TransformerConfigurationException e){
	    		javaLogger.error(e.getMessage(), e);
	        } catch (TransformerException e) {
		  		javaLogger.error(e.getMessage(), e);
	        } catch (UnsupportedEncodingException e){
		  		javaLogger.error(e.getMessage(), e);
	        } catch (FileNotFoundException e) {
	        	javaLogger.error(e.getMessage(), e);
	        } catch (IOException e){
	        	javaLogger.error(e.getMessage(), e);
	        }
	  }

}
