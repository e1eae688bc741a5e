/*
 * Removes configured attributes from XML files in place. clean(File) parses the file into a DOM
 * and recursively strips each attribute whose name and whole value match a rule. Only when
 * something was removed does it serialize the document to a sibling .tmp file, optionally move the
 * original to .bak, and then put the .tmp file in the original's place. Files in which nothing
 * matched are not written at all. Rules and flags come from the ICleanerConfig given to the
 * constructor, which is used without a null check.
 */
package com.vellevex.dita.cleaner;

import com.sun.org.apache.xerces.internal.util.DOMUtil;
import com.vellevex.util.DOMParserExtended;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class DitaCleaner implements IDitaCleaner {
	static Log log = LogFactory.getLog(DitaCleaner.class);

	private ICleanerConfig config;
	
	/* (non-Javadoc)
	 * @see com.vellevex.dita.cleaner.IDitaCleaner#clean(java.lang.String, java.lang.String)
	 */
	public boolean clean(String filename, String toFilename) {
		// Returns true only when at least one attribute was removed and the save succeeded; parse
		// and I/O errors are logged and give false.
		boolean cleaned = false;
		DOMParserExtended parser = new DOMParserExtended();
		try {
			// Stops the parser from fetching the external DTD when it is not validating, so
			// parsing does not depend on the DTD being reachable.
			parser.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			parser.parse(filename);
			Document doc = parser.getDocument();
			Element root = doc.getDocumentElement();
			cleaned = cleanElement(root);
			if(cleaned){
				cleaned = saveNodeLS(doc, toFilename);
			}
		} catch (SAXException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		}
		return cleaned;
	}
	
	/**
	 * Depth-first walk: applies every rule to this element, then recurses into each child element,
	 * and returns true if anything was removed anywhere in the subtree. Example: a rule with name
	 * audience and pattern internal.* removes audience="internal-only" but keeps
	 * audience="public".
	 */
	private boolean cleanElement(Element currElem){
		boolean result = false;
		for(ICleanRule rule: config.getCleanRules()){
			Attr attr = currElem.getAttributeNode(rule.getAttrName());
			if(attr != null && attr.getValue().matches(rule.getAttrValuePattern())){
				currElem.removeAttributeNode(attr);
				result = true;
				if(config.isLogging()){
					// The removed Attr still holds its name and value, so the log line shows what
					// was taken out.
					log.info(String.format("Removed attribute \t:\t%1$s=\"%2$s\" on element <%3$s>", attr.getName(), attr.getValue(), currElem.getLocalName()));
				}
			}
		}
		// The walk goes on after a match, so all matching attributes in the tree are removed in
		// one pass.
		for(Element child = DOMUtil.getFirstChildElement(currElem); child!=null; child = DOMUtil.getNextSiblingElement(child)){
			if(cleanElement(child)){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns true only when the node was written whole.
	 */
	public boolean saveNodeLS(Node node, String filepath) {
		// The JVM-wide DOM implementation source list is switched to the Xerces source for the
		// registry lookup below.
		String originalDOMImpl = System.getProperty("org.w3c.dom.DOMImplementationSourceList");
		System.setProperty("org.w3c.dom.DOMImplementationSourceList", "org.apache.xerces.dom.DOMXSImplementationSourceImpl");	
		
		OutputStreamWriter osWriter = null;
		boolean saved = false;
		try{
			DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			// Asks the registry for an implementation with the Load and Save feature, which
			// provides the serializer and output objects.
			DOMImplementationLS domLS = (DOMImplementationLS) registry.getDOMImplementation("LS");
			LSSerializer domLSSerialzer = domLS.createLSSerializer();
	        DOMConfiguration domconfig = domLSSerialzer.getDomConfig();
	        // The XML declaration is always written, so the output states its encoding.
	        domconfig.setParameter("xml-declaration", Boolean.TRUE);
	        if(config.isPrettyPrint() && domconfig.canSetParameter("format-pretty-print", Boolean.TRUE)) {  
	        	domconfig.setParameter("format-pretty-print", Boolean.TRUE); 
	        } 
	        // The same encoding is given to the stream writer and to the LSOutput, so the declared
	        // encoding matches the bytes written.
	        String encoding = getEncoding(node);
	        osWriter = new OutputStreamWriter(new FileOutputStream(filepath), encoding);
			BufferedWriter bufferedWriter = new BufferedWriter(osWriter);
			
			LSOutput dOut = domLS.createLSOutput();
	        dOut.setEncoding(encoding);
	        dOut.setCharacterStream(bufferedWriter);
	        // saved takes the serializer's own success flag; any exception caught below leaves it
	        // false.
	        saved = domLSSerialzer.write(node, dOut);
		}
        catch (ClassCastException e){
        	log.error(e);
        } catch (ClassNotFoundException e) {
        	log.error(e);
		} catch (InstantiationException e) {
			log.error(e);
		} catch (IllegalAccessException e) {
			log.error(e);
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		} catch (FileNotFoundException e) {
			log.error(e);
		} finally{
			// The writer is closed whether or not serialization succeeded.
			close(osWriter);
		}
        // The previous value is put back only when one existed; otherwise the Xerces setting stays
        // in place.
        if (originalDOMImpl != null) {
        	System.setProperty("org.w3c.dom.DOMImplementationSourceList", originalDOMImpl);
        }
        return saved;
	}
	
	private static void close(OutputStreamWriter osWriter){
		if (osWriter != null){
			try {
				osWriter.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}
	
	/**
	 * Uses the encoding from the XML declaration of the owning document, or utf-8 when there is no
	 * declared encoding or no owner document.
	 */
	private static String getEncoding(Node node){
		Document doc = null;
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			doc = (Document)node;
		} else {
			doc = node.getOwnerDocument();
		}
		String encoding = null;
		if (doc != null) {
			encoding = doc.getXmlEncoding();
		}
		if(encoding == null)
			encoding = "utf-8";
		return encoding;
	}
	
	/* (non-Javadoc)
	 * @see com.vellevex.dita.cleaner.IDitaCleaner#saveBackup(java.io.File)
	 */
	public boolean saveBackup(File cleaningTarget){
		boolean saved = false;
		try {
			String bakFilename = cleaningTarget.getCanonicalPath() + ".bak";
			File bakFile = new File(bakFilename);
			File copyOfTargetFile = cleaningTarget.getCanonicalFile();
			saved =  copyOfTargetFile.renameTo(bakFile);
			if(!saved){
				log.error("Error happens when saving backup file!");
			} else if(config.isLogging()){
				log.info("Saved backup\t:\t" + bakFile.getCanonicalPath());
			}
		} catch (IOException e) {
			log.error(e);
		}
		return saved;
	}

	public DitaCleaner(ICleanerConfig config){
		this.config = config;
	}
	
	/* (non-Javadoc)
	 * @see com.vellevex.dita.cleaner.IDitaCleaner#clean(java.io.File)
	 */
	public boolean clean(File cleaningTarget){
		boolean cleaned = false;
		if(cleaningTarget != null && cleaningTarget.exists()){
			try {
				// The source is parsed from its file URI, and output goes to the canonical path
				// plus ".tmp", e.g. /docs/a.dita becomes /docs/a.dita.tmp.
				String fromURI = cleaningTarget.toURI().toString();
				String toFilename = cleaningTarget.getCanonicalPath()+".tmp";
				if(config.isLogging()){
					log.info("Checking file\t\t:\t" + cleaningTarget.getCanonicalPath());
				}
				cleaned = clean(fromURI, toFilename);
				if(cleaned){
					// If backup is on and the rename fails, the method returns before the original
					// is touched, and the .tmp file stays on disk.
					if(config.isBackup() && !saveBackup(cleaningTarget)){
						return false;
					}
					// Clears the original path so the .tmp file can be renamed to it; after a
					// backup the file is already gone.
					cleaningTarget.delete();
					File toFile = new File(toFilename);
					toFile.renameTo(cleaningTarget);
					if(config.isLogging()){
						log.info("Cleaned file\t:\t" + cleaningTarget.getCanonicalPath());
					}
				}
			} catch (IOException e) {
				log.error(e);
			}
			return cleaned;
		} 
		else{
			return false;
		}
	}
}
