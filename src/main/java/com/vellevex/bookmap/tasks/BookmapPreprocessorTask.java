/*
 * Merges the glossary entries that a bookmap's glossarylist points to into one generated topic
 * next to the map, sorted by term with a locale collator. It also rewrites links across the job's
 * files so they point into that topic, and removes the moved entries from their source files or
 * from the map. execute drives the work in a fixed order: read parameters, collect entries
 * (recursively from the glossarylist, then from the map's other references), rewrite links, prune,
 * sort and append, fix links and xtrf/xtrc, save, and register the new file with Ant and the Job.
 * One static parser is shared, so each parse replaces the document it returns. The path-keyed
 * tables that link the phases all use lowercase, forward-slash keys.
 */
package com.vellevex.bookmap.tasks;

import com.ibm.icu.text.Collator;
import com.vellevex.utils.xmutils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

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
import org.dita.dost.ant.ExtensibleAntInvoker;
import org.dita.dost.log.DITAOTAntLogger;
import org.dita.dost.util.Job;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Runs as an Ant task. All glossary tables are rebuilt at the start of each execute, but the
 * locale and path fields keep their last values.
 */
public class BookmapPreprocessorTask extends Task {
	/**
	 * Created at the top of execute, so the helpers that log must only run after execute has
	 * started.
	 */
	private DITAOTAntLogger logger;

	/**
	 * Shared by every method. getDocument is read right after each parse, because the next parse
	 * replaces the document.
	 */
	private static DOMParser parser = new DOMParser();
	/**
	 * Wraps a collator for one locale. It prefers ICU4J and falls back to java.text when the ICU
	 * classes are missing at runtime.
	 */
	public class TermCollator
	{
		private com.ibm.icu.text.Collator icu4jCollator = null;
		private java.text.Collator defaultCollator = null;
		/**
		 * Cleared only when loading the ICU collator fails. It then routes compare to the JDK
		 * collator.
		 */
		private boolean icuCollator = true;
		public TermCollator(Locale theLocale)
		{
			defaultCollator = java.text.Collator.getInstance(theLocale);
			try {
				// NoClassDefFoundError is what the JVM throws when ICU4J was present at compile
				// time but is absent from the runtime classpath.
				icu4jCollator = Collator.getInstance(theLocale);
			}
			catch (NoClassDefFoundError ex) {
				System.out.println("[INFO] IBM ICU4J Collator is not found. Default Java Collator will be used");
				icuCollator = false;
			}
		}
		/**
		 * Delegates to whichever collator was chosen, so glossary terms are ordered by the
		 * locale's collation rules rather than by raw char values.
		 */
		public int compare(Object o1, Object o2)
		{
			if(icuCollator) {
				return icu4jCollator.compare(o1, o2);
			} else {
				return defaultCollator.compare(o1, o2);
			}

		}
	}
	/**
	 * Adapts TermCollator to the raw Comparator interface so that Collections.sort can order the
	 * term keys.
	 */
	class TermComparator implements Comparator{

		private TermCollator collator;

		public TermComparator(Locale theLocale)
		{
			collator = new TermCollator(theLocale);
		}


		public int compare(Object o1, Object o2){
			return this.collator.compare(o1, o2);


		}
	}

	static {
		// Runs once at class load. Namespace awareness is on, and the handler only prints each
		// parse problem; it never rethrows.
		try {
			parser.setFeature("http://xml.org/sax/features/namespaces", true);
			parser.setErrorHandler(
				new ErrorHandler() {

					public void warning(SAXParseException exception) {
						System.out.println(exception);
					}

					public void error(SAXParseException exception) {
						System.out.println(exception);
					}

					public void fatalError(SAXParseException exception) {
						System.out.println(exception);
					}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Built in checkParameters from the dita.temp.dir property, with separators normalised to '/'.
	 */
	private String ditaTempDir = null;
	private String inputFile = null;
	private String outputFile = null;
	private String outputFileXtrf = null;
	/**
	 * Job-relative paths of all maps and topics. processFullDitaMapAndTopicList walks this set,
	 * and getRelPath searches its lowercased copy.
	 */
	private Set<String> fullditamapandtopiclist = null;
	/**
	 * Lowercase, '/'-separated copy of the set above, so membership tests ignore case and
	 * separator style.
	 */
	private List<String> fullditamapandtopiclistSearch = null;

	private Locale locale = null;

	/**
	 * Maps a lowercase "path#id" (or bare path) of each collected glossentry to its generated
	 * fragment, for example "#xmgl_gen_0". Its size supplies the next number.
	 */
	protected Hashtable glossEntriesHash = null ;
	/**
	 * Maps a lowercase href with no fragment to the generated fragment of the first entry taken
	 * from that file. updateHref uses it when the path#id lookup misses.
	 */
	protected Hashtable glossEntriesHashWithoutID = null ;
	/**
	 * Every href already scanned, lowercased, including its fragment. It stops
	 * getGlossEntriesFromFile from looping on circular references.
	 */
	protected Hashtable glossVisitedHash = null;
	/**
	 * Files whose references are not rewritten or rescanned: the output file, files reached from
	 * the glossarylist, and topics whose root is a glossentry.
	 */
	protected Hashtable filesFromGlossaryListHash = null;
	/**
	 * Copies of glossentries imported into outDocument. The Integer values in glossTermHash are
	 * indexes into this list.
	 */
	protected List glossentryNodes = null;
	/**
	 * Maps each lowercase term key to its entry's index in glossentryNodes. Keys are made unique
	 * before insertion.
	 */
	protected Hashtable glossTermHash = null ;

	/**
	 * The generated topic, parsed back after buildEmptyGlossentriesContainer writes it. Sorted
	 * entries are appended to its root element.
	 */
	protected Document outDocument = null;
	protected Node outDocumentParentForInsert = null;
	/**
	 * True only while the glossarylist's references are being followed. While it is set, every
	 * scanned file is also recorded as a glossary file and its local links are followed.
	 */
	protected boolean bookmapGlossaryListProcessing = false;
	/**
	 * Reference attributes, checked in this order. The first one present on an element is the one
	 * read or rewritten.
	 */
	private final String[] xpathA = {"href","conref","xref"};

	public void execute() throws BuildException {

		logger = new DITAOTAntLogger(getProject());

		// Must run first: it fixes inputFile, outputFile, ditaTempDir, the file list and the
		// default locale that everything below uses.
		checkParameters();

		// Non-map inputs leave the task with no effect.
		if (!xmutils.isDITAMapFile(inputFile)) return;

		// The tables are reset here, so a repeated execute does not carry entries over from a
		// previous run.
		glossEntriesHash = new Hashtable();
		glossVisitedHash = new Hashtable();
		filesFromGlossaryListHash = new Hashtable();
		glossEntriesHashWithoutID = new Hashtable();
		glossTermHash = new Hashtable();
		glossentryNodes = new ArrayList();

		try {
			parser.parse(new File(inputFile).toURI().toString());
			Document document = parser.getDocument();
			Element doc = document.getDocumentElement();

			NamedNodeMap attRoot = doc.getAttributes();
    		// A root xml:lang overrides the args.dita.locale value. "en-US" or "fr_CA" has its
    		// separator at index 2 and splits into Locale("en","US") or Locale("fr","CA"); "de"
    		// becomes Locale("de").
    		Node nodeLang = attRoot.getNamedItem("xml:lang");
			if (nodeLang != null) {
                  String langValue = nodeLang.getNodeValue();
				if (langValue.indexOf("-") != 2 && langValue.indexOf("_") != 2) {
					locale = new Locale(langValue);
				} else {
					locale = new Locale(langValue.substring(0,2),langValue.substring(3));
				}
			}

			//checking if glossarylist exists
			Node nodeGlossarylist = XPathAPI.selectSingleNode(doc, "//*[contains(@class, ' bookmap/glossarylist ')]", doc);
			// Every file write in this method happens inside the two blocks gated by this node. A
			// map without a glossarylist is only parsed.
			if (nodeGlossarylist != null) {

				bookmapGlossaryListProcessing = true;

				//extracting info from the glossarylist
				String sHref = "";
				String navtitle = "";
				String xtrf = "";
	    		NamedNodeMap attrs = nodeGlossarylist.getAttributes();
	    		Node nodeNavtitle = attrs.getNamedItem("navtitle");
	    		if (nodeNavtitle != null)
					navtitle = nodeNavtitle.getNodeValue();
	    		Node nodeXtrf = attrs.getNamedItem("xtrf");
	    		if (nodeXtrf != null)
	    			xtrf = nodeXtrf.getNodeValue();

				// The output file is marked both as glossary-only and as visited, so it is never
				// scanned for entries or rewritten as a source.
				filesFromGlossaryListHash.put(outputFile.replace(File.separatorChar, '/').toLowerCase(), new Integer(filesFromGlossaryListHash.size()));
				glossVisitedHash.put(outputFile.replace(File.separatorChar, '/').toLowerCase(), new Integer(glossVisitedHash.size()));
				// Places the output file's name in the directory of the glossarylist's xtrf. For
				// example, xtrf "/src/book/main.ditamap" gives "/src/book/main_XM_GLOSSARY.xml".
				// This path is the base for re-relativising links and the Job's src/result URIs.
				outputFileXtrf = new File(xtrf).getParent() + File.separatorChar + new File(outputFile).getName();
				outputFileXtrf = outputFileXtrf.replace(File.separatorChar, '/');
				//building empty glossentries container
				buildEmptyGlossentriesContainer(outputFile, navtitle);
				// This parse replaces the parser's document, but the variable document still holds
				// the map's DOM.
				parser.parse(outputFile);
				outDocument = parser.getDocument();
				outDocumentParentForInsert = outDocument.getDocumentElement();

				//collecting all glossentries from the glossarylist, filling Hashtable
				NodeList listGlossEntriesFiles = XPathAPI.selectNodeList(nodeGlossarylist, "descendant-or-self::*[@href]", nodeGlossarylist);
				for (int i=0; i < listGlossEntriesFiles.getLength(); i++) {
					Node node = listGlossEntriesFiles.item(i);
		    		NamedNodeMap attrsE = node.getAttributes();

					String href = attrsE.getNamedItem("href").getNodeValue();

					//only relative hrefs are resolved and followed
					if (!xmutils.isAbsolutePath(href)) {
						href = getAbsolutePath(inputFile, href);
						getGlossEntriesFromFile(href);
					}
				}

				//removing reference attributes from the glossarylist
				if (((Element)nodeGlossarylist).hasAttribute("href")) ((Element)nodeGlossarylist).removeAttribute("href");
				if (((Element)nodeGlossarylist).hasAttribute("type")) ((Element)nodeGlossarylist).removeAttribute("type");
				if (((Element)nodeGlossarylist).hasAttribute("scope")) ((Element)nodeGlossarylist).removeAttribute("scope");
				if (((Element)nodeGlossarylist).hasAttribute("format")) ((Element)nodeGlossarylist).removeAttribute("format");

				//cleaning glossarylist and putting new topicref that references the newly created file
				for (Node nd = nodeGlossarylist.getFirstChild(); nd != null; nd = nodeGlossarylist.getFirstChild()) {
					nodeGlossarylist.removeChild(nd);
				}

				//adding new topicref to the glossarylist with the reference to the new file
				sHref = getRelativePath(inputFile, outputFile);
				Element nodeTopicref = document.createElement("topicref");

				nodeTopicref.setAttribute("scope", "local");
				nodeTopicref.setAttribute("format", "dita");
				nodeTopicref.setAttribute("class", "- map/topicref ");
				nodeTopicref.setAttribute("navtitle", navtitle);
				nodeTopicref.setAttribute("xtrf", xtrf);
				nodeTopicref.setAttribute("xtrc", "topicref:1000");

				nodeTopicref.setAttribute("href", sHref);
				nodeTopicref.setAttribute("type", "topic");

				nodeGlossarylist.appendChild(nodeTopicref);
				//updating the input map file
				saveDomDocument(document, inputFile);

			}

			//going to remove glossentries from processed file
			if (bookmapGlossaryListProcessing) {
				// Cleared before the second collection pass. Files reached from ordinary map
				// references are scanned only for their own glossentries and are not marked as
				// glossary files.
				bookmapGlossaryListProcessing = false;

				String xpath = "//*[@" + xpathA[0];
				for (int i = 1; i < xpathA.length; i++) {
					xpath += " or @" + xpathA[i];
				}

				xpath += "]";

				NodeList hrefList = XPathAPI.selectNodeList(doc, xpath, doc);

				// Resolves each map reference against the map and scans DITA targets not already
				// known as glossary files. This collects glossentries from ordinary topics too.
				for (int i=0; i < hrefList.getLength(); i++) {
					Node node = hrefList.item(i);
		    		NamedNodeMap attrsE = node.getAttributes();

					Node hrNode = null;
					for (int j = 0; j < xpathA.length; j++) {
						hrNode = attrsE.getNamedItem(xpathA[j]);
						if (hrNode != null) {
							break;
						}
					}

					String href = hrNode.getNodeValue();

					//resolving the reference against the input map
					href = getAbsolutePath(inputFile, href);

					int inds = href.indexOf("#");
					// The fragment is dropped only for the DITA-file test; the scan itself
					// receives the full href.
					String hrefDita = ( inds == -1 ) ? href : href.substring(0, inds);

					if (xmutils.isDITAFile(hrefDita) && (!filesFromGlossaryListHash.containsKey(href.replace(File.separatorChar, '/').toLowerCase())))
						getGlossEntriesFromFile(href);
				}

				// Called with false, so every listed DITA file is passed to updateHref, which
				// rewrites its references to collected entries so they point into the output file.
				processFullDitaMapAndTopicList(false);

				//removing useless glossentries in all modified files
				for (int i=0; i < hrefList.getLength(); i++) {
					Node node = hrefList.item(i);
		    		NamedNodeMap attrsE = node.getAttributes();

					Node hrNode = null;
					for (int j = 0; j < xpathA.length; j++) {
						hrNode = attrsE.getNamedItem(xpathA[j]);
						if (hrNode != null) {
							break;
						}
					}

					String href = hrNode.getNodeValue();

					if (removeGlossentries(href)){
						node.getParentNode().removeChild(node);
					}

				}

				//updating the input map file
				saveDomDocument(document, inputFile);

				// Sorts the term keys with the locale collator and appends the imported entries in
				// that order. Because duplicate terms were given distinct keys, each entry keeps
				// its own slot.
				Vector v = new Vector(glossTermHash.keySet());
				TermComparator termComparator = new TermComparator(locale);
				Collections.sort(v, termComparator);
				Iterator it = v.iterator();
				while (it.hasNext()) {
					String element = (String) it.next();
					Integer index = (Integer) glossTermHash.get(element);
					outDocumentParentForInsert.appendChild((Node) glossentryNodes.get(index));
				}

				//Deleting related links
				xpath = "//*[contains(@class, ' topic/related-links ')]";
				NodeList listRelatedLinks = XPathAPI.selectNodeList(outDocumentParentForInsert, xpath, outDocumentParentForInsert);
				for (int i = 0; i < listRelatedLinks.getLength(); i ++) {
					Node node = listRelatedLinks.item(i);
					node.getParentNode().removeChild(node);
				}


				xpath = "//*[(@scope=\"local\" or contains(@class, ' topic/image ') or @role=\"parent\") and (@" + xpathA[0];

				for (int i = 1; i < xpathA.length; i++) {
					xpath += " or @" + xpathA[i];
				}

				xpath += ")]";

				NodeList listHrefsEntries = XPathAPI.selectNodeList(outDocumentParentForInsert, xpath, outDocumentParentForInsert);
				// outputFile was normalised to '/' in checkParameters, so the text after the last
				// '/' is its bare name.
				String outputFileName = outputFile.substring(outputFile.lastIndexOf('/') + 1);
				for (int i = 0; i < listHrefsEntries.getLength(); i ++) {
					Node node = listHrefsEntries.item(i);
		    		NamedNodeMap attrs = node.getAttributes();

					Node hrNode = null;
					for (int j = 0; j < xpathA.length; j++) {
						hrNode = attrs.getNamedItem(xpathA[j]);
						if (hrNode != null) {
							break;
						}
					}

					//Deleting parent links
					if (isAttrEquals(attrs, "class", "topic/link") && isAttrEquals(attrs, "role", "parent")) {
						node.getParentNode().removeChild(node);
						continue;
					}

					String fPath = hrNode.getNodeValue();
					String fNewPath = fPath;

					// A relative link is resolved against the element's xtrf, the file it came
					// from. Elements with no xtrf are left untouched.
					if (!xmutils.isAbsolutePath(fNewPath)) {
						Node xtrfNode = attrs.getNamedItem("xtrf");
						if (xtrfNode == null) continue;
						String originalPath = xtrfNode.getNodeValue();
						fNewPath = getAbsolutePath(originalPath, fNewPath);
					}

					//updating link to glossarylist if appropriate
					String id = "";
					// For example, "/src/a/Term.dita#E1" gives sPath "/src/a/term.dita" and id
					// "#e1", the lowercase form used as keys in glossEntriesHash.
					String sPath = fNewPath.replace(File.separatorChar, '/').toLowerCase();
					int indexSHARP = fNewPath.indexOf("#");
					if (indexSHARP != -1) {
						id = sPath.substring(indexSHARP);
						sPath = sPath.substring(0 , indexSHARP);
					}

					//recovering relative path of the DITA file
					String relPath = getRelPath(sPath);
					if (relPath != null) {
						relPath = ditaTempDir.toLowerCase() + "/" + relPath + id;
						String internalID = (String)glossEntriesHash.get(relPath);
						if (internalID != null) {
							//updating link to glosarylist entry
							hrNode.setNodeValue(outputFileName + internalID);
							continue;
						}
					}

					//updating common link
					fNewPath = getRelativePath(outputFileXtrf, fNewPath);
					//If the relative path of href equal to the path of glossary file, setting the value of new href do nothing
					if (fNewPath.equalsIgnoreCase(fPath)){
						continue;
					}

					hrNode.setNodeValue(fNewPath);

				}

				//processing xtrc and xtrf attributes
				Hashtable xtrcAtt = new Hashtable();
				NodeList listXtrfEntries = XPathAPI.selectNodeList(outDocumentParentForInsert, "//*[@xtrf]", outDocumentParentForInsert);
				for (int i=0; i < listXtrfEntries.getLength(); i++) {
					Node node = listXtrfEntries.item(i);
		    		NamedNodeMap attrs = node.getAttributes();

		    		Node xtrfNode = attrs.getNamedItem("xtrf");
		    		xtrfNode.setNodeValue(outputFile);
		    		Node xtrcNode = attrs.getNamedItem("xtrc");

		    		String xtrcValue = xtrcNode.getNodeValue();
		    		int indCl = xtrcValue.indexOf(':');
		    		if (indCl != -1) xtrcValue = xtrcValue.substring(0, indCl);

		    		Integer n = (Integer)xtrcAtt.get(xtrcValue);
		    		if (n == null)  {
		    			xtrcAtt.put(xtrcValue, new Integer(1));
		    			xtrcValue += ":1";
		    		} else {
		   				n = new Integer(n.intValue() + 1);
		   				xtrcAtt.put(xtrcValue, n);
		   				xtrcValue = xtrcValue + ":" + n.toString();
		    		}

		    		xtrcNode.setNodeValue(xtrcValue);
				}

				//save modified output document
				saveDomDocument(outDocument, outputFile);

				//registering the output file in the project lists
				addGlossaryToProject("fullditatopiclist");
				updateList("fullditatopic.list");
				addGlossaryToProject("fullditamapandtopiclist");
				addGlossaryToProject("htmllist");
				addGlossaryToProject("conreflist");
				addGlossaryToProject("hrefditatopiclist");
				addGlossaryToProject("fullditamaplist");
				addGlossaryToProject("conreftargetslist");
				addGlossaryToProject("copytosourcelist");

				Project activeProject = this.getProject();
				if(null != activeProject) {
	    			// The generated file is recorded in the Job as a DITA target whose src and
	    			// result are its source-side location. The method returns quietly when no Job
	    			// or FileInfo is available.
	    			Job job = ExtensibleAntInvoker.getJob(activeProject);
	    			if (job == null) return;
	    			Job.FileInfo fi  = job.getOrCreateFileInfo(new File(outputFile).toURI());
	    			if (fi == null) return;
 					fi.format = "dita";
	    			fi.isTarget = true;
	    			try {
	    				fi.src = new URI(outputFileXtrf);
	    				fi.result = new URI(outputFileXtrf);
	    			} catch (URISyntaxException e) {
	    				e.printStackTrace();
	    			}
				}
			}

		} catch (Exception e) {
			// Any failure in the main flow is logged and then rethrown, failing the build. The
			// helpers catch their own errors, log them and carry on.
			logger.error(e.getMessage(), e);
			throw new BuildException(e);
		}
	}

	private void addGlossaryToProject(String sProp) {
		Project activeProject = this.getProject();
		if(null != activeProject) {
			String s = activeProject.getProperty(sProp);
			// outputFile always starts with ditaTempDir plus one separator, because
			// checkParameters built it that way, so skipping length + 1 characters leaves the
			// temp-relative path.
			activeProject.setProperty(sProp, outputFile.substring(ditaTempDir.length() + 1) + (s == null ? "" : "," + s));
		}
	}


	/**
	 * Appends the output's temp-relative path on a new line of the named list file in UTF-8.
	 * Failures are logged, not thrown.
	 */
	private void updateList(String listFile) {
		BufferedWriter bufferedWriter = null;
		try {
			if(listFile != null && listFile.length() > 0) {
				String listFilePath = ditaTempDir + "/" + listFile;
				bufferedWriter = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(listFilePath, true), "UTF-8"));
				String relPath = outputFile.substring(ditaTempDir.length() + 1);
				bufferedWriter.append("\n").append(relPath);
				bufferedWriter.close();
				// Nulled after an explicit close, so the finally block does not close the writer a
				// second time.
				bufferedWriter = null;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (bufferedWriter != null) bufferedWriter.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Derives the task's paths from Ant properties and the Job. For example, dita.temp.dir
	 * "/tmp/t" and user.input.file "book.ditamap" give inputFile "/tmp/t/book.ditamap" and
	 * outputFile "/tmp/t/book_XM_GLOSSARY.xml".
	 */
	private void checkParameters() throws BuildException {
		Project activeProject = this.getProject();
		if(null != activeProject) {
			String sLocale = activeProject.getProperty("args.dita.locale");
			if (sLocale != null) {
				// Uses the same split rule as the xml:lang handling in execute: a '-' or '_' at
				// index 2 separates language from country.
				if (sLocale.indexOf("-") != 2 && sLocale.indexOf("_") != 2) {
					locale = new Locale(sLocale);
				} else {
					locale = new Locale(sLocale.substring(0,2),sLocale.substring(3));
				}
			}

			this.ditaTempDir = activeProject.getProperty("dita.temp.dir");
			Job job = ExtensibleAntInvoker.getJob(activeProject);
			fullditamapandtopiclist = job.getSet("fullditamapandtopiclist");
			ditaTempDir = ditaTempDir.replace(File.separatorChar, '/');
			inputFile = ditaTempDir + File.separatorChar + activeProject.getProperty("user.input.file");
			fullditamapandtopiclistSearch = new ArrayList<String>();
			for (String refPath : fullditamapandtopiclist) {
				fullditamapandtopiclistSearch.add(refPath.replace(File.separatorChar, '/').toLowerCase());
			}

			outputFile = inputFile.substring(0,inputFile.lastIndexOf('.')) + "_XM_GLOSSARY.xml";
			outputFile = outputFile.replace(File.separatorChar, '/');

		}

		// English is the fallback when no locale property was set. xml:lang in the map can still
		// replace it later.
		if (locale == null) locale = Locale.ENGLISH;
		// Can only trigger when there is no project, because every value below is assigned once a
		// project exists.
		if (outputFile == null || inputFile == null || fullditamapandtopiclist == null || ditaTempDir == null)
			throw new BuildException("outputFile, inputFile, ditaTempDir, fullditamapandtopiclist attributes is required");
	}

	/**
	 * Normalises both paths to '/' before delegating, so mixed-separator inputs compare
	 * consistently.
	 */
	public static String getRelativePath(String absoluteBasePath, String absoluteTargetPath) {
		absoluteBasePath = absoluteBasePath.replace(File.separatorChar, '/');
		absoluteTargetPath = absoluteTargetPath.replace(File.separatorChar, '/');

		return xmutils.getRelativePath(absoluteBasePath, absoluteTargetPath);
	}


	/**
	 * Resolves against the base file's parent directory, so the base must be a file path such as a
	 * map or topic, not a directory.
	 */
	public static String getAbsolutePath(String absoluteBasePath, String relativeTargetPath) {
		String parentDir = (new File(absoluteBasePath)).getParent();
		return xmutils.resolveTopic(parentDir, relativeTargetPath);
	}


	//recursive parsing to collect glossentries
	public void getGlossEntriesFromFile(String href) {

		// Collects glossentries from one href, recursing through local links while
		// bookmapGlossaryListProcessing is set. The visited key includes the fragment, so
		// "a.dita#x" and "a.dita#y" are separate visits of the same file.
		try {
			//check if the file exists, id the same ditamap or topic already processed
			String sTest = href.replace(File.separatorChar, '/').toLowerCase();
			if (glossVisitedHash.containsKey(sTest)) return;
			glossVisitedHash.put(sTest, new Integer(glossVisitedHash.size()));

			//div to id and path
			String xpath = "";
			String hrefClean = "";
			int index = href.indexOf("#");
			if (index != -1) {
				// A fragment selects the single element with that id; without one, every element
				// named glossentry is taken.
				xpath = "//*[@id='" + href.substring(index + 1) + "']";
				hrefClean = href.substring(0, index);
			} else {
				xpath = "//glossentry";
				hrefClean = href;
			}

			// A missing file is skipped without an error.
			if (!xmutils.fileExists(hrefClean)) return;

			parser.parse(href);
			Document document = parser.getDocument();
			Element doc = document.getDocumentElement();

			NamedNodeMap docAttrs = doc.getAttributes();
			String type = "";
			Node typeNode = docAttrs.getNamedItem("class");
			if (typeNode != null)
				type = typeNode.getNodeValue();

			//checking if the processed file is root glossentry topic
			if  (type.indexOf(" glossentry/glossentry ") < 0) {
				//if no, looking for glossentries with the correct type
				NodeList listGlossEntries = XPathAPI.selectNodeList(doc, xpath, doc);
				for (int i = 0; i < listGlossEntries.getLength(); i++) {
					Node node = listGlossEntries.item(i);
					processGlossentry(node, href, document);
				}
			} else {
				//here if root glossentry has been found
				processGlossentry(doc, href, document);
				filesFromGlossaryListHash.put(hrefClean.replace(File.separatorChar, '/').toLowerCase(), new Integer(filesFromGlossaryListHash.size()));
			}

			// During the glossarylist pass, each scanned file is marked as glossary-only, and each
			// of its local references is resolved against it and followed.
			if (bookmapGlossaryListProcessing){
				//here process all glossentries references (following to other topics,maps, internal refs)
				filesFromGlossaryListHash.put(hrefClean.replace(File.separatorChar, '/').toLowerCase(), new Integer(filesFromGlossaryListHash.size()));

				String xpathHr = "//*[@scope=\"local\" and (@" + xpathA[0];
				for (int i = 1; i < xpathA.length; i++) {
					xpathHr += " or @" + xpathA[i];
				}

				xpathHr += ")]";

				//looking for elements which has href, conref and xref attributes
				NodeList listHrefsEntries = XPathAPI.selectNodeList(doc, xpathHr, doc);

				for (int i = 0; i < listHrefsEntries.getLength(); i ++) {
					Node node = listHrefsEntries.item(i);
		    		NamedNodeMap attrs = node.getAttributes();

					Node hrNode = null;
					for (int j = 0; j < xpathA.length; j++) {
						hrNode = attrs.getNamedItem(xpathA[j]);
						if (hrNode != null) {
							break;
						}
					}

					if (hrNode != null){
						String fPath = hrNode.getNodeValue();
						//checking if the path of href is absolute or not, if it's not, making it absolute
						if (!xmutils.isAbsolutePath(fPath)) fPath = getAbsolutePath(href, fPath);
						getGlossEntriesFromFile(fPath);
					}
				}
			}

		} catch (Exception e) {
			// A failure in one file is logged and the scan continues with the caller's remaining
			// references.
			logger.error(e.getMessage(), e);
		}

	}

	//building the output xml file as a topic with only a title
	private void buildEmptyGlossentriesContainer(String filePath, String title){
		// Overwrites filePath with a fixed topic holding only a title. The title is escaped so
		// that markup characters in the navtitle stay text.
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath, false), "UTF-8"));
			out.println("<?xml version=\"1.0\"  encoding=\"utf-8\"?>");
			String parentDir = (new File(filePath)).getParent();
			out.println("<?workdir /" + parentDir + "?>");
			out.println("<?path2project ../?>");
			out.println("<topic id=\"multi_glossary_merged\" domains=\"(topic ui-d) (topic hi-d) (topic pr-d) (topic sw-d) (topic ut-d) (topic indexing-d)\" class=\"- topic/topic \" xtrf=\"" + filePath + "\" xtrc=\"topic:1\">");
			out.println("<title class=\"- topic/title \" xtrf=\"" + filePath + "\" xtrc=\"title:1\">" + escapeXmlText(title) + "</title>");
			out.println("</topic>");
			out.println("");
			out.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (out != null)
				out.close();
		}
	}

	//escaping markup characters for use as element text
	private static String escapeXmlText(String text) {
		// '&' is replaced first so the entities added afterwards are not escaped again. For
		// example, "A<B & C" -> "A&lt;B &amp; C".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	//saving updated document
	public void saveDomDocument(Document doc, String path) {
		// Writes the DOM to path as UTF-8 through an identity Transformer. Each failure type is
		// logged, and the caller continues.
		try {
			Source source = new DOMSource(doc);

			File file = new File(path);
			// Any existing file is deleted before writing.
			if (file.exists()) file.delete();

	        try (FileOutputStream fouts = new FileOutputStream(file);
	        		OutputStreamWriter outw = new OutputStreamWriter(fouts, "utf-8")) {

		        Result result = new StreamResult(outw);

		        Transformer xformer = TransformerFactory.newInstance().newTransformer();
		        xformer.transform(source, result);
	        }

		} catch (TransformerConfigurationException e) {
			logger.error(e.getMessage(), e);
		} catch (TransformerException e) {
			logger.error(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Rewrites one file's references that hit collected entries. Child links are removed; other
	 * references become paths into basePath. A suffix after a '/' following '#' is kept:
	 * "/t/a.dita#top/el" looks up "/t/a.dita" and ends as "...#xmgl_gen_2/el". The file is saved
	 * only when something changed.
	 */
	private void updateHref(String srcDocPath, String basePath) {
		try {
			parser.parse(srcDocPath);
			Document document = parser.getDocument();
			Element doc = document.getDocumentElement();
			boolean bSaveDoc = false;

			String xpath = "//*[@" + xpathA[0];
			for (int i = 1; i < xpathA.length; i++) {
				xpath += " or @" + xpathA[i];
			}

			xpath += "]";

			NodeList listHrefsEntries = XPathAPI.selectNodeList(doc, xpath, doc);
			for (int i = 0; i < listHrefsEntries.getLength(); i ++) {
				Node node = listHrefsEntries.item(i);
	    		NamedNodeMap attrs = node.getAttributes();

				Node hrNode = null;
				for (int j = 0; j < xpathA.length; j++) {
					hrNode = attrs.getNamedItem(xpathA[j]);
					if (hrNode != null) {
						break;
					}
				}

				String fPath = hrNode.getNodeValue();
				//making non absolute href absolute
				if (!xmutils.isAbsolutePath(fPath)) fPath = getAbsolutePath(srcDocPath, fPath);
				String id = fPath.replace(File.separatorChar, '/');
				String idExt = "";
				int indSHARP = id.indexOf("#");
				if (indSHARP >= 0) {
					int indSLASH = id.lastIndexOf("/");
					if (indSLASH > indSHARP) {
						idExt = id.substring(indSLASH);
						id = id.substring(0, indSHARP);
					}
				}
				// The path#id key is tried first; the bare-path table catches references to a
				// whole file whose entries were collected without a fragment.
				String hashValue = (String)glossEntriesHash.get(id.toLowerCase());
				if (hashValue == null) hashValue = (String)glossEntriesHashWithoutID.get(id.toLowerCase());
				if (hashValue != null) {
					//if here glossentries can be removed
					if (isAttrEquals(attrs, "class", "topic/link") && isAttrEquals(attrs, "role", "child")) {
						node.getParentNode().removeChild(node);
					} else {
						String newPath = basePath + hashValue;
						id = getRelativePath(srcDocPath, newPath);
						// A result beginning with '#' has that character dropped before the value
						// is written.
						if (id.indexOf("#") == 0) {
							hrNode.setNodeValue(id.substring(1) + idExt);
						} else {
							hrNode.setNodeValue(id + idExt);
						}
					}
					bSaveDoc = true;
				}
			}
			if (bSaveDoc) this.saveDomDocument(document, srcDocPath);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	//processing modified xml files
	private void processFullDitaMapAndTopicList(boolean bGlossMode) {
		// Maps each listed path under the temp directory, skips non-DITA and glossary-only files,
		// and then either collects entries or rewrites references, depending on bGlossMode.
		for (String refPath : fullditamapandtopiclist) {
			String href =  ditaTempDir + "/" + refPath;
			href = href.replace(File.separatorChar, '/');
			int inds = href.indexOf("#");
			String hrefDita = (inds == -1 ) ? href : href.substring(0, inds);
			if (xmutils.isDITAFile(hrefDita) && !filesFromGlossaryListHash.containsKey(href.replace(File.separatorChar, '/').toLowerCase())) {
				if (bGlossMode)
					getGlossEntriesFromFile(href);
				else
					updateHref(href, outputFile);
			}
		}
	}

	//processing single glossentry - extracting glossterm string, checking for the duplicates
	private void processGlossentry(Node node, String href, Document document) {

		// Registers one glossentry. Its key is the lowercase file path plus "#" and the element
		// id. A new key gets "#xmgl_gen_N", where N is the number of entries so far, so the third
		// entry gets "#xmgl_gen_2". The imported copy takes that id without the '#'.
		Node term;
		try {
			term = XPathAPI.selectSingleNode(node , "*[contains(@class, ' glossentry/glossterm')]", node);
			if (term != null) {
				// Normalising a clone merges adjacent text nodes without touching the source, so
				// the term's first child holds its whole leading text. A term that starts with an
				// element yields null and is skipped.
				Node termW = term.cloneNode(true);
				termW.normalize();
				String sKey = termW.hasChildNodes() ? termW.getFirstChild().getNodeValue() : null;
				if (sKey == null || sKey.equals(""))
					return;
				NamedNodeMap attrs = node.getAttributes();

				int indSHARP = href.indexOf("#");
				String id = ( indSHARP == -1) ? href : href.substring(0,indSHARP);
				Node idNode = attrs.getNamedItem("id");
				if (idNode != null) {
					id = id + "#" + idNode.getNodeValue();
				}
				id = id.replace(File.separatorChar, '/').toLowerCase();
				if (!glossEntriesHash.containsKey(id)) {
					String refValue = "#xmgl_gen_" + Integer.toString(glossEntriesHash.size());
					glossEntriesHash.put(id, refValue);

					// Only an href without a fragment fills the bare-path table, and only the
					// first entry from that file is kept.
					if (indSHARP == -1) {
						String hrefID = href.replace(File.separatorChar, '/').toLowerCase();
						if (!glossEntriesHashWithoutID.containsKey(hrefID)) {
							glossEntriesHashWithoutID.put(hrefID, refValue);
						}
					}

					Node nodeToAppend = outDocument.importNode(node, true);
					attrs = nodeToAppend.getAttributes();
					attrs.getNamedItem("id").setNodeValue(refValue.substring(1));
					glossentryNodes.add(nodeToAppend);
					sKey = sKey.toLowerCase();
					// Repeated terms get a fixed suffix appended until the key is new. For
					// example, "Apple" twice gives "apple" and "apple_&$*", so both entries
					// survive the sort.
					while (glossTermHash.containsKey(sKey)) {
						sKey += "_&$*";
					}
					// The index equals the size before the put, which matches this node's position
					// in glossentryNodes, because both grow once per new entry.
					glossTermHash.put(sKey, new Integer(glossTermHash.size()));

					if (bookmapGlossaryListProcessing) return;
				}
			}
		} catch (DOMException e) {
			logger.error(e.getMessage(), e);
		} catch (TransformerException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Tests containment, not equality: class "- topic/link " contains "topic/link". A missing
	 * attribute returns false.
	 */
	private boolean isAttrEquals(NamedNodeMap attrs, String attrName, String attrValue) {
		Node node = attrs.getNamedItem(attrName);
		if (node != null && node.getNodeValue().indexOf(attrValue) != -1 ) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the longest path suffix in which every shorter suffix is also in the job list. For
	 * "/src/gloss/term.dita", if "term.dita" and "gloss/term.dita" are listed but
	 * "src/gloss/term.dita" is not, it returns "gloss/term.dita". It returns null when the file
	 * name alone is not listed.
	 */
	private String getRelPath(String sPath) {
		String relPath = null;
		for (int n = sPath.lastIndexOf('/'); n != -1; n = sPath.lastIndexOf('/')) {
			String path = sPath.substring(n+1);
			if (relPath != null) path += "/" + relPath;

			if (fullditamapandtopiclistSearch.contains(path)) {
				relPath = path;
				sPath = sPath.substring(0 , n);
			} else {
				break;
			}
		}
		return relPath;
	}

	/**
	 * Returns true when the referenced file or path#id was merged, in which case execute removes
	 * the map reference. Otherwise it strips glossentry elements from the file in place and
	 * returns false. Non-DITA, missing and failing files also return false.
	 */
	private boolean removeGlossentries(String href) {
		try {
			String srcDocPath = href;
			int inds = srcDocPath.indexOf("#");
			String id = "";
			if (inds != -1) {
				srcDocPath = srcDocPath.substring(0, inds);
				id = href.substring(inds).toLowerCase();
			}

			srcDocPath = getAbsolutePath(inputFile, srcDocPath).replace(File.separatorChar, '/');

			if (!xmutils.isDITAFile(srcDocPath)) return false;

			if (!xmutils.fileExists(srcDocPath)) return false;

			if (glossEntriesHash.containsKey(srcDocPath.toLowerCase() + id)) return true;

			parser.parse(srcDocPath);
			Document document = parser.getDocument();
			Element doc = document.getDocumentElement();

			String xpath = "//*[contains(@class, ' glossentry/glossentry')]";
			NodeList listHrefsEntries = XPathAPI.selectNodeList(doc, xpath, doc);

			if (listHrefsEntries.getLength() <= 0) return false;

			String classAtt = doc.getAttribute("class");

			// A file whose root is a glossentry is left on disk unchanged; only the map's
			// reference to it is dropped.
			if (classAtt != null && classAtt.indexOf("glossentry/glossentry") != -1) return true;

			for (int i = 0; i < listHrefsEntries.getLength(); i ++) {
				Node node = listHrefsEntries.item(i);
				node.getParentNode().removeChild(node);
			}
			saveDomDocument(document, srcDocPath);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return false;
	}

}
