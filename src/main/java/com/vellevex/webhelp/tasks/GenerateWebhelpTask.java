/*
 * Ant task that turns a DITA map into the JavaScript data files of a web help: toc_data.js with
 * the nested table of contents, search_data.js with topic files, titles and a word index, and
 * index_data.js, which an XSLT stylesheet makes from an Eclipse help index. execute parses the map
 * with DefaultHandlerImpl, which prints TOC entries through the shared writer out as it goes and
 * calls processSearch for each local topic file. processSearch records the topic in the parallel
 * srcFiles and titles lists, then parses the file with SearchHandlerImpl, which adds the topic's
 * position to every word in indexis. After the parse, execute writes the collected lists and
 * index, then runs the stylesheet. The setters must be called before execute, because
 * checkParameters rejects any missing path setting.
 */
package com.vellevex.webhelp.tasks;

import com.vellevex.utils.xmutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The fields hold the Ant attributes given through the setters and the state built during one
 * execute run; the inner handlers are non-static and read and write these fields directly.
 */
public class GenerateWebhelpTask extends Task {
    /**
       This is DITA temp directory.
     */
    private String ditaTempDir = null;
    /**
       This is the indexXmlToJSArray.xsl path.
    */
    private String indexXmlToJSArrayXSL = null;
    /**
       This is the a ditamap file name.
    */
    private String ditaMap = null;
    /**
       This is the a resulting html files extension.
    */
    private String htmlExt = null;
    /**
       This is the eclipse help index file.
    */
    private String eclipseIndexFile = null;
    /**
       partial path extension between topics and eclipse index file.
     */
    protected String tempPathExt = null;
    /**
       This is the output folder.
     */
    private String outputFolder = null;
    /**
       This is the first html file.
     */
    private String firstTopic = null;
    /**
       This is the title for map file.
     */
    private String mapTitle = "HTML help";

    /**
     * Shared writer: execute points it at toc_data.js while the map handler prints entries through
     * it, then points it at search_data.js.
     */
    private PrintWriter out = null;
    /**
     * Topic hrefs in first-seen order; position i here and in titles describes the same topic, and
     * that position is the number stored for the topic in indexis.
     */
    protected List srcFiles;
    protected List titles;
    /**
     * Maps each lowercased word to a comma-separated list of topic positions such as 0,3, which
     * execute writes unquoted inside a JavaScript array.
     */
    protected Hashtable indexis;
    /**
     * Lowercased paths of topic files already parsed for search; only the keys matter, and each
     * value is "1".
     */
    protected Hashtable<String, String> searchProcessed;

    /**
     * Writes the three data files in turn: toc_data.js while the map is parsed, search_data.js
     * from what the parse collected, then index_data.js; each failure becomes a BuildException
     * carrying the task's location.
     */
    public void execute() throws BuildException {
        checkParameters();
        try {
            // Opened before parsing because DefaultHandlerImpl prints TOC entries through out
            // while the map is read; false truncates any earlier file.
            out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFolder + "/toc_data.js", false),
                    "UTF-8"));
            out.println("var gTocFiles = [");
            // When xmutils.isDITAFile rejects the map, the parse and the list setup below are
            // skipped and gTocFiles stays an empty array.
            if (xmutils.isDITAFile(ditaMap)) {
                try {

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser saxParser;

                    // A file: URI goes through java.net.URI to become a File; any other value is
                    // taken as a plain path.
                    File file = ((ditaMap.startsWith("file:")) ? 
                            new File(new URI(ditaMap)) : new File(ditaMap));
                    if (!file.exists())
                        throw new Exception("File does not exist");
                    if (!file.canRead())
                        throw new Exception("Can't read input file");
                    
                    // The collections are created fresh before the parse that fills them, so a
                    // second execute starts with empty lists.
                    titles = new ArrayList();
                    srcFiles = new ArrayList();
                    indexis = new Hashtable();
                    searchProcessed = new Hashtable();
                    saxParser = spf.newSAXParser();
                    // Any exception from the parse, including a BuildException thrown by
                    // processSearch, is rewrapped below as a SAXParser error.
                    saxParser.parse(file, new DefaultHandlerImpl());
                } catch (Exception e) {
                    throw new BuildException("SAXParser error", e,
                            getLocation());
                }
            }
            out.println("];");
            // When firstTopic is still null after parsing, gInitURL is left out of the file.
            if (firstTopic != null)
                out.println("var gInitURL = \"" + firstTopic + "\";");
            if (mapTitle != null) {
                // Line breaks and form feeds are removed because a raw line terminator inside a
                // double-quoted JavaScript string is a syntax error; each quote then becomes \" so
                // the title cannot close the literal early.
                mapTitle = mapTitle.replaceAll("[\\f\\n\\r]", "");
                String mapTitleI =  mapTitle.
                        replaceAll("\"", "\\\\\\\"");
                out.println("var gMapTitle = \"" + mapTitleI + "\";");
            } else {
                out.println("var gMapTitle = \"\";");
            }
            out.close();
            out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFolder + "/search_data.js", false),
                    "UTF-8"));

            out.println("var gSearchFiles = [");
            // Entries follow srcFiles order, so the array index of each file matches the numbers
            // stored in indexis; the last entry gets no trailing comma.
            for (int i = 0; i < srcFiles.size(); i++) {
                String hrefStr =  srcFiles.get(i).toString();
                // the href extension is replaced by htmlExt.
                hrefStr =  changeExt(hrefStr, htmlExt);                
                if (i < srcFiles.size() - 1) {
                    out.println("\"" + hrefStr + "\",");
                } else {
                    out.println("\"" + hrefStr + "\"");
                }
            }
            out.println("];");
            out.println("");

            out.println("var gSearchTitles = [");
            for (int i = 0; i < titles.size(); i++) {
                String titleI = (String)titles.get(i);
                // Each stored title already carries its own surrounding quotes, and they are
                // escaped here along with any inner quotes not escaped yet.
                titleI = titleI.replaceAll("(?<!\\\\)\"", "\\\\\\\"");
                if (i < titles.size() - 1) {
                    out.println("\"" + titleI + "\",");
                } else {
                    out.println("\"" + titleI + "\"");
                }
            }
            out.println("];");
            out.println("");

            out.println("var gSearchIndexes = [");
            String sKey, sValue;
            Object key;
            // Hashtable enumeration has no defined order, so the index entries come out unsorted;
            // n counts the entries written, and the last one, where n reaches the table size, gets
            // no comma. Example: key install with value 0,3 gives ["install",[0,3]].
            Enumeration it = indexis.keys();
            int n = 0;

            while (it.hasMoreElements()) {
                key = it.nextElement();
                if (key == null)
                    continue;
                sKey = key.toString();
                sValue = indexis.get(sKey).toString();
                // Only the key is quoted and escaped; the value is a list of integers and goes
                // into the array as it is.
                sKey = sKey.replaceAll("\"", "\\\\\\\"");
                n++;
                if (n >= indexis.size()) {
                    out.println("[\"" + sKey + "\",[" + sValue + "]]");
                } else {
                    out.println("[\"" + sKey + "\",[" + sValue + "]],");
                }
            }
            out.println("];");
            out.println("");
            // toc_data.js and search_data.js are complete once this writer closes; the index step
            // below writes through its own stream.
            out.close();
            
            // The index step has its own try, so its failures carry a message about the index
            // build rather than the map.
            try {
                // check whether the index file exists and can be read
                File indexIn = (eclipseIndexFile.startsWith("file:") ? 
                        new File(new java.net.URI(eclipseIndexFile)) : new File(eclipseIndexFile));
                if (!indexIn.exists())
                    throw new Exception("File " + eclipseIndexFile+" does not exist");
                if (!indexIn.canRead())
                    throw new Exception("Can't read" + eclipseIndexFile+" file");
                
                // The stylesheet path gets the same file: URI handling as the index file.
                File styleFl = (indexXmlToJSArrayXSL.startsWith("file:") ?
                        new File(new java.net.URI(indexXmlToJSArrayXSL)) : new File(indexXmlToJSArrayXSL));
                if (!styleFl.exists())
                    throw new Exception("File " + indexXmlToJSArrayXSL +" does not exist");
                if (!styleFl.canRead())
                    throw new Exception("Can't read" + indexXmlToJSArrayXSL+" file");
                // try-with-resources closes both input streams and the output writer even when the
                // transform fails.
                try (InputStream inIndexStream = new FileInputStream(indexIn);
                        InputStream styleStream = new FileInputStream(styleFl);
                        OutputStreamWriter indexOut = new OutputStreamWriter(
                                new FileOutputStream(outputFolder + "/index_data.js", false), "UTF-8")) {
                    TransformerFactory factory = TransformerFactory.newInstance();
                    // The stylesheet turns the Eclipse index XML into index_data.js; the file
                    // holds whatever the XSL produces, written as UTF-8.
                    Transformer transformer = factory.newTransformer(new StreamSource(styleStream));
                    transformer.transform(new StreamSource(inIndexStream), new StreamResult(indexOut));
                }
            }
            catch (Exception e) {
                throw new BuildException("Webhelp index file build error", e, getLocation());
            }
            
        } catch (IOException e) {
            // Errors from opening toc_data.js or search_data.js land here; the BuildExceptions
            // thrown above are unchecked and pass through unchanged.
            throw new BuildException("Error creating temporary map file", e,
                    getLocation());
        } finally {
            // Closing out again is harmless because closing a PrintWriter that is already closed
            // has no effect; this covers the paths where an exception left it open.
            if (out != null) {
                out.close();
            }
        }
    }
    /*
     * This method parses a topic file and fills the search index values.
     */
    public void processSearch(String fP, String navtitle, String href) {
        try {
            // Paths are compared lowercased, so a topic file reached twice, even with different
            // letter case, is parsed only once, and the later call returns without touching
            // srcFiles.
            if (searchProcessed.containsKey(fP.toLowerCase()))
                return;
            searchProcessed.put(fP.toLowerCase(), "1");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxParser;
            File file = (fP.startsWith("file:") ? new File(
                    new java.net.URI(fP)) : new File(fP));
            if (!file.exists())
                throw new Exception("File does not exist");
            if (!file.canRead()) {
                throw new Exception("Can't read input file");
            }

            // indexAdd is the topic's position in srcFiles; both branches below overwrite the
            // initial "0".
            String indexAdd = "0";
            // An href already listed reuses its position, and since hrefs are added only when
            // absent, exactly one entry matches. A new href is appended to srcFiles at the same
            // time as its title goes into titles, which keeps the two lists the same length.
            if (srcFiles.contains(href)) {
                for (int i = 0; i < srcFiles.size(); i++) {
                    if (srcFiles.get(i).equals(href)) {
                        indexAdd = Integer.toString(i);
                    }
                }
            } else {
                
              srcFiles.add(href);
              
              // A title that starts with a quote was already quoted and escaped by endElement;
              // others, such as raw navtitle attributes, are quoted here, so Intro becomes
              // "Intro".
              if (navtitle.indexOf("\"") == 0 ){
                titles.add(navtitle);
              } else {
                titles.add("\"" + navtitle + "\"");
              }
              
              indexAdd = Integer.toString(srcFiles.size() - 1);
            }
            // A fresh SearchHandlerImpl per topic carries that topic's position into every word it
            // finds.
            saxParser = spf.newSAXParser();
            saxParser
                    .parse(file, new SearchHandlerImpl(indexAdd));
        } catch (Exception e) {
            throw new BuildException("SAXParser error", e, getLocation());
        }
    }
    
    /**
     * All seven path and extension settings are required; firstTopic and mapTitle are optional.
     */
    private void checkParameters() throws BuildException {
        if (ditaTempDir == null || ditaMap == null || htmlExt == null
                || outputFolder == null || eclipseIndexFile == null
                || tempPathExt == null || indexXmlToJSArrayXSL == null) {
            throw new BuildException(
                    "ditaTempDir, ditaMap, htmlExt, outputFolder, eclipseIndexFile, tempPathExt "
                            + " attributes is required");
        }
    }
    
    /**
     * Each path setter turns the platform separator into '/', because later code finds directories
     * with lastIndexOf("/") and splits hrefs on '/'; where the separator is already '/', the value
     * is unchanged.
     */
    public void setDitaTempDir(String theDitaTempDir) {
    	ditaTempDir = theDitaTempDir.replace(File.separatorChar, '/');
    }
    
	public void setIndexXmlToJSArrayXSL(String theIndexXmlToJSArrayXSL) {
		indexXmlToJSArrayXSL = theIndexXmlToJSArrayXSL.replace(File.separatorChar, '/');
	}
	
    public void setDitaMap(String theDitaMap) {
    	ditaMap = theDitaMap.replace(File.separatorChar, '/');
    }
    
    /**
     * The extension is stored as given and appended directly by changeExt, so it must carry its
     * own dot, as in .html.
     */
    public void setHtmlExt(String theHtmlExt) {
    	htmlExt = theHtmlExt;
    }
     
    public void setOutputFolder(String theOutputFolder) {
    	outputFolder = theOutputFolder.replace(File.separatorChar, '/');
    }
    
    public void setEclipseIndexFile(String theEclipseIndexFile) {
    	eclipseIndexFile = theEclipseIndexFile.replace(File.separatorChar, '/');
    }

    public void setTempPathExt(String theTempPathExt) {
    	tempPathExt = theTempPathExt.replace(File.separatorChar, '/');
    }
    
    /**
     * Replaces the extension of an href's file part and keeps any #fragment; a bare fragment comes
     * back unchanged. With .html: topics/a.dita#t1 gives topics/a.html#t1, readme gives
     * readme.html, and #sec stays #sec.
     */
    protected String changeExt(String srcFile, String newExt) {
        if (!srcFile.startsWith("#")) {
            String fileName = null;
            // The file part ends at the first '#', and its extension starts at the last '.' before
            // that; without a fragment, the last '.' in the whole href is used.
            int index = srcFile.indexOf("#");
            if (index != -1) {
                fileName = srcFile.substring(0, index);
                int fileExtIndex = fileName.lastIndexOf(".");

                if (fileExtIndex != -1) {
                    fileName = fileName.substring(0, fileExtIndex) + newExt
                            + srcFile.substring(index);
                } else {
                    fileName += newExt + srcFile.substring(index);
                }
            } else {
                int fileExtIndex = srcFile.lastIndexOf(".");

                if (fileExtIndex != -1) {
                    fileName = srcFile.substring(0, fileExtIndex) + newExt;
                } else {
                    fileName = srcFile + newExt;
                }
            }

            return fileName;
        }

        return srcFile;
    }

    /*
     * This class parses the topicref toc file and fill toc_data.js
     */
    private class DefaultHandlerImpl extends DefaultHandler {
        /** Stack containing tag name constants. */
        Stack<Integer> tagTypeStack = new Stack<Integer>();

        /** List of topic refs tags. */
        String topicRefs = "appendix topicref chapter preface part";

        /** List of topic heads tags. */
        String topicHeads = "glossarylist topichead";

        /** Output line text buffer. */
        StringBuffer lineBuf = new StringBuffer(4096);
        StringBuffer hrefBuf = new StringBuffer(4096);
        StringBuffer navtitleBuf = new StringBuffer(4096);

        /** Href and navtitle text buffer. */
        StringBuffer textBuf = null;
        /** Path of the topic file to be indexed for search. */
        String fPSearch = "";

        /** Current topic href. */
        String topicHref = "";

        /** Current topic title. */
        String topicTitle = "";

        /** Skip tag counter. */
        int nSkipTag = 0;

        /** Skip all tag counter. */
        int nSkipAny = 0;

        /** Delayed title flag. */
        int nDelayTitle = 0;

        /** Bottom of topic head flag. */
        int nTopicHaed = 0;

        /** Navigation title in meta set flag. */
        int nNtitleInMetaSet = 0;

        /** Delayed href. */
        String delayHref = "";

        /** Delayed title. */
        String delayTitle = "null";

        /** Set when the title came from the navtitle attribute. */
        boolean titleAttr = false;

        /** Last open/close bracket. */
        String lastBr = "[";

        /** document start */
        public void startDocument() {
            // textBuf is created once per document; each title-like start tag clears it, so it
            // holds only the text of the most recent one.
            textBuf = new StringBuffer(4096);
        }

        /** received XML or XHTML text data for an element */
        public void characters(char[] buffer, int start, int length) {
            // Text is kept while any mainbooktitle, title, linktext or navtitle element is open
            // anywhere in the stack, so text from inline elements nested inside a title is
            // included.
            if (tagTypeStack.contains(4) || tagTypeStack.contains(6)
                    || tagTypeStack.contains(7) || tagTypeStack.contains(8)) {
                textBuf.append(buffer, start, length);
            }

            return;
        }

        /* start tag received */
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            // tag types
            // 0 - other tag
            // 1 - topichead
            // 2 - topicref
            // 3 - map
            // 4 - mainbooktitle
            // 5 - reltable
            // 6 - topic/title
            // 7 - map/linktext
            // 8 - topic/navtitle
            // 9 - map/topicmeta
            int tagType = 0;

            String classAttr = attributes.getValue("class");
            String navtitle = attributes.getValue("navtitle");
            String href = attributes.getValue("href");

            // shorten tests - put them in one place
            if (classAttr != null && !classAttr.equals("") ) {
            	// Each token is matched with spaces on both sides, so only whole class tokens
            	// count; the first test that matches wins. An element whose class has both the
            	// topichead and topicref tokens becomes type 1, and a topicref without a non-empty
            	// href stays type 0.
            	if (classAttr.indexOf(" mapgroup-d/topichead ") != -1)
            		tagType = 1;
            	else if (classAttr.indexOf(" map/topicref ") != -1 && href!= null && !href.equals(""))
            		tagType = 2;
            	else if (classAttr.indexOf(" map/map ") != -1)
            		tagType = 3;
            	else if (classAttr.indexOf(" bookmap/mainbooktitle ") != -1){
            		tagType = 4;
            		textBuf.setLength(0);
            	}
            	else if (classAttr.indexOf(" map/reltable ") != -1)
            		tagType = 5;
            	else if (classAttr.indexOf(" topic/title ") != -1) {
            		tagType = 6;
            		textBuf.setLength(0);
            	}
            	else if (classAttr.indexOf(" map/linktext ") != -1) {
            		// linktext counts only inside a topicref with an href; elsewhere it stays type
            		// 0 and its text is not collected.
            		if (tagTypeStack.indexOf(2) != -1) {
            			tagType = 7;
            			textBuf.setLength(0);
            		}
            	}
            	else if (classAttr.indexOf(" topic/navtitle ") != -1){
            		tagType = 8;
            		textBuf.setLength(0);
            	}
            	else if (classAttr.indexOf(" map/topicmeta ") != -1){
            		// Starting a topicmeta clears the flag that records a navtitle already written
            		// for the current topic.
            		nNtitleInMetaSet = 0;
            		tagType = 9;
            	}
            }

            // save tag type into stack, do it always
            tagTypeStack.push(tagType);

            // A pending entry is written as soon as any element starts outside navtitle and
            // topicmeta, since no better title can come for it then; this runs before the skip
            // test, so a pending entry is also written when a skipped subtree begins.
            if (nDelayTitle != 0 && !tagTypeStack.contains(8)
                    && !tagTypeStack.contains(9)) {
            	addNavTitle(delayTitle, delayHref);
            	delayTitle = "null";
            	nDelayTitle = 0;
            	titleAttr = false;
            }

            /* map title handling */
            if (tagType == 3) {
            	// The map's title attribute is used only while the title still has its default;
            	// mainbooktitle and title text set in endElement replace it regardless.
            	if (GenerateWebhelpTask.this.mapTitle.equals("HTML help")) {
            		String titleAtt = attributes.getValue("title");
            		if (titleAtt != null && !titleAtt.equals("")) {
            			GenerateWebhelpTask.this.mapTitle = titleAtt;
            		}
            	}
            }

            /* skip all "reltable" rows */
            boolean bRet = false;
            // A reltable raises nSkipTag, which through the test below also starts nSkipAny for
            // the reltable itself.
            if (tagType == 5) {
                nSkipTag++;
            	bRet = true;
            }

            String tocAtt = attributes.getValue("toc");
			// skip this topic
            String processingRoleAtt = attributes.getValue("processing-role");
			// && binds tighter than ||, so any one of the four tests starts skipping; a reltable
			// starts it through nSkipTag. Once nSkipAny is above zero, every descendant also
			// increments it. endElement decrements
			// it once per close, so the whole subtree is ignored and the count is back to zero
			// after the element that started it.
			if (processingRoleAtt != null && processingRoleAtt.equalsIgnoreCase("resource-only")
					|| tocAtt != null && tocAtt.equalsIgnoreCase("no")
					|| nSkipAny > 0 || nSkipTag > 0){
				nSkipAny++;
				bRet = true;
			}
			if (bRet) return;

			/* topichead and topicref handling */
			if (tagType == 1 || tagType == 2) {
            	// A parent's topic is indexed before its first child's path takes its place.
            	if (fPSearch.length() > 0) {
            		processSearch(fPSearch, topicTitle, topicHref);
            		fPSearch = "";
            	}
            	topicHref = "null";
            	// A head without href gets the marker ",null", which addNavTitle treats as no
            	// link.
            	if(href==null){	// topichead has no href
            		topicHref = ",null";
            	} else {
            		int dirIndex;
                    String scope = attributes.getValue("scope");
                    
            		// handling for href
            		if ((scope != null && scope.equals("local")) || scope == null) {
            			String dita = attributes.getValue("dita");
            			if (dita == null || (dita != null && dita.equals("dita"))) {
            				{
            					// The map directory is ditaMap up to its last '/'; the topic is
            					// queued for search only if the resolved path names an existing
            					// file.
            					dirIndex = ditaMap.lastIndexOf("/");

            					String mapDir = ditaMap.substring(0, dirIndex);
            					String fP = xmutils.normalizeDirectory(mapDir, href);
            					if (xmutils.fileExists(fP)) {
            						fPSearch = fP;
            					}
            				}

            				/* replace the href extension by htmlExt. */
            				topicHref = changeExt(href, htmlExt);
            				if (firstTopic == null) {
            					firstTopic = topicHref;
            				}
            			}

            		} else {
            			 topicHref = href;
            		}

            		// A non-local href can also become firstTopic here, unless one was set
            		// already.
            		if (firstTopic == null) {
            			if(!topicHref.equals("null")){
            				firstTopic = topicHref;
            			}
            		}

            	}

            	// handling for navtitle
            	if(navtitle==null){
            		topicTitle="null";
            	}
            	else{
            		topicTitle=navtitle;
            	}

            	// delay setting href and title
            	delayTitle = topicTitle;
            	delayHref = topicHref;
            	nDelayTitle = 1;

            	// titleAttr marks a title taken from the attribute; that title then wins over
            	// linktext text but not over a navtitle element.
            	if (topicTitle != "null") {
            		titleAttr = true;
            	}

            }

            return;
        }

        // add navtitle to temp output storage.
        public void addNavTitle(String navTitle, String hrefStr){
			// Entries form nested arrays [title, href, child, child...], and each is held in
			// lineBuf until it is known whether children follow. If a new entry starts while one
			// is held, the held one gets a comma and is printed open as the parent; after a
			// sibling has closed (lastBr "]"), the new entry begins with ",[". A containing B,
			// then sibling C, prints ["A","a.html", then ["B","b.html"] then ],["C","c.html"].
			if (lineBuf.length() != 0) {
				if (lastBr.equals("["))
					lineBuf.append(",");
				else
					lineBuf.append("]");
				out.println(lineBuf.toString());
			}
			lineBuf.setLength(0);

			if (lastBr.equals("]"))
				lineBuf.append(",[");
			else
				lineBuf.append("[");
			if (navTitle.indexOf("\"") == 0) {
				lineBuf.append(navTitle);
			} else {
				lineBuf.append("\"" + navTitle + "\"");
			}
			// A missing href, whether empty or the ",null" marker of a topichead, gives a null
			// link; any other value is quoted.
			if (hrefStr == null || hrefStr.length() == 0 ||
			  (hrefStr.compareTo(",null") == 0)) {
				lineBuf.append(",null");
			} else {
				lineBuf.append(",\"" + hrefStr + "\"");
			}
			lastBr = "[";
            
        }

        // end element detected, process
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			// tag types
			// 0 - other tag
			// 1 - topichead
			// 2 - topicref
			// 3 - map
			// 4 - mainbooktitle
			// 5 - reltable
			// 6 - topic/title
			// 7 - map/linktext
			// 8 - topic/navtitle
			// 9 - map/topicmeta

			boolean bRet = false;
			// This local variable shadows the field; later code reads the field as
			// this.topicTitle.
			String topicTitle = "";
            // Every end tag pops exactly one entry, matching the push in startElement, so the
            // popped type is always that of the element now closing.
            int tagType = tagTypeStack.pop().intValue();

            /* end of all "reltable" rows */
            if (tagType == 5) {
                bRet = true;
                nSkipTag--;
            }

            // end of not processing part.
            if (nSkipAny > 0) {
                bRet = true;
                nSkipAny--;
            }

            if (bRet) return;

            if (tagType == 4) { // main book title
                // mainbooktitle text, and the text of any non-empty title element, replace
                // mapTitle unconditionally, so the last one to close wins.
                mapTitle = textBuf.toString();
            }

            if (tagType == 6 && textBuf.length() > 0) {// topic title
                mapTitle = textBuf.toString();
            }

            // A topicref without topicmeta gets its pending entry written here, just before the
            // closing bracket added further down.
            if (nDelayTitle != 0 && !tagTypeStack.contains(8)
                    && !tagTypeStack.contains(9)) {
            	addNavTitle(delayTitle, delayHref);
            	delayTitle = "null";
            	nDelayTitle = 0;
            	titleAttr = false;
            }

            // handling for linktext and navtitle tags, tag types - 7 and 8
            if ((tagType == 7 || tagType == 8) && textBuf.length() > 0) {
            	// With an attribute title, linktext keeps that title, while navtitle text always
            	// replaces it. The chosen title is escaped and wrapped in quotes here, so
            	// addNavTitle and processSearch take it as already quoted; an empty result becomes
            	// the word null.
            	if (titleAttr && tagType == 7)
            		topicTitle = delayTitle;
            	else
            		topicTitle = textBuf.toString();

            	if (topicTitle != null && topicTitle.length() != 0) {
            		topicTitle = "\"" + topicTitle.replaceAll("\"", "\\\\\\\"") + "\"";
            	} else {
            		topicTitle = "null";
            	}

            	// linktext writes the entry only while no navtitle has written one in this
            	// topicmeta; a navtitle writes it only while an entry is pending, and sets
            	// nNtitleInMetaSet so that a later linktext adds nothing.
            	if (tagType == 7 && nNtitleInMetaSet == 0) {
            		addNavTitle(topicTitle,topicHref);
            		delayTitle = "null";
            		titleAttr = false;
            		nDelayTitle = 0;
            	} else if (nDelayTitle == 1) {
            		nNtitleInMetaSet = 1;
            		addNavTitle(topicTitle,delayHref);
            		delayTitle = "null";
            		titleAttr = false;
            		nDelayTitle = 0;
            	}

            	// The topic's file is indexed now that its final title is known.
            	if (fPSearch.length() > 0) {
            		processSearch(fPSearch, topicTitle, topicHref);
            		fPSearch = "";
            	}

            }

            // handling for topichead and topicref, tag types - 1 and 2
            if (tagType == 1 || tagType == 2) {

            	if (tagType == 2 && firstTopic == null)
            		firstTopic = hrefBuf.toString();

            	// A held entry with no children is closed and printed on its own line. An empty
            	// buffer means this element's line was printed earlier as a parent, so only ] is
            	// printed, without a newline, and the next sibling continues that line with ,[.
            	if (lineBuf.length() != 0) {
            		lineBuf.append("]");
            		out.println(lineBuf.toString());
            	} else {
            		lineBuf.append("]");
            		out.print(lineBuf.toString());
            	}

            	// A topic that is still unindexed, such as one without navtitle or linktext, is
            	// indexed here under the title kept in the field.
            	if (fPSearch.length() > 0) {
            		processSearch(fPSearch, this.topicTitle, topicHref);
            		fPSearch = "";
            	}

            	lineBuf.setLength(0);

            	// lastBr "]" tells the next addNavTitle that a sibling has just closed.
            	lastBr = "]";
            	return;
            }

            return;

        }

    } // class DefaultHandlerImpl
    
    
    /*
     * This class parses the Eclipse help index file and writes the index entries.
     */
    private class EclipseHelpHandlerImpl extends DefaultHandler
    {
        private String title = "";
        private String keyword = "";
        private String href = "";       
        /**
         * bFirstLine leaves the comma off the first row written only.
         */
        private boolean bFirstLine = true; 
   
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // Each entry element writes one row ["keyword", ""] with an empty link; rows after the
            // first begin with a comma.
            if(qName.equals("entry"))
            {
                String attr = attributes.getValue("keyword");
                if(attr == null)
                    keyword = "";
                else
                    keyword = attr;
                String sQ = ",";
                if(bFirstLine)
                {
                    sQ = "";
                    bFirstLine = false;
                }
                String keywordI = keyword.replaceAll("\"", "\\\\\\\"");
                out.println(sQ + "[\"" + keywordI + "\", \"\"]");                
            }
            // Each topic row has its title indented by three spaces and its href shortened by
            // fixHref, for example ,["   Setup", "topics/a.html"].
            if(qName.equals("topic"))
            {
                String attr = attributes.getValue("href");
                if(attr == null)
                    href = "";
                else
                    href = fixHref(attr);
                attr = attributes.getValue("title");
                if(attr == null)
                    title = "";
                else
                    title = attr;
                 String titleI = title.replaceAll("\"", "\\\\\\\"");
                 out.println(",[\"   " + titleI + "\", \"" + href + "\"]");
            }
        }
        
        /*
         * This function fixes topicref href.  
         */
        private String fixHref(String srcFile) throws SAXException
        {
            // Drops as many leading segments of srcFile as there are positions where its segments
            // equal tempPathExt's segments, ignoring case. Example: tempPathExt out/temp and
            // srcFile out/temp/topics/a.html match twice, giving topics/a.html.
            if(tempPathExt != "")
            {
                String fixedHref = "";
                StringTokenizer srcTokenizer = new StringTokenizer(srcFile,"/");
                StringTokenizer tempTokenizer = new StringTokenizer(tempPathExt,"/");
                String entryTemp, entrySrc;
                int nStart = 0;                         
                while(tempTokenizer.hasMoreTokens())
                {
                    entryTemp = tempTokenizer.nextToken();
                    entrySrc = "";
                    if(srcTokenizer.hasMoreTokens())
                        entrySrc = srcTokenizer.nextToken();
                    // A mismatch does not end the loop; counting goes on with the next pair of
                    // segments.
                    if(entryTemp.equalsIgnoreCase(entrySrc))
                        nStart++;
                    else
                        continue;
                }                
                // A second tokenizer rebuilds the href from segment nStart onward, joined with
                // '/'; leading slashes vanish because the tokenizer never returns empty tokens.
                srcTokenizer = new StringTokenizer(srcFile,"/");
                if(srcTokenizer.hasMoreTokens())
                {
                    String dlm = "";
                    StringBuffer fixedHrefBuf = new StringBuffer(4096);
                    fixedHrefBuf.append(fixedHref);
                    int i = 0;                    
                    while(srcTokenizer.hasMoreTokens())
                    {
                        entrySrc = srcTokenizer.nextToken();
                        if(i >= nStart)
                        {
                            fixedHrefBuf.append(dlm + entrySrc);
                            dlm = "/";
                        }
                        i++;
                    }                                       
                    fixedHref = fixedHrefBuf.toString();                    
                }
                else
                    fixedHref += srcFile;
                
                return fixedHref;
            }
            else
            {
                return srcFile;
            }
        }
    }

    /*
     * Utility class responsible for parsing topic files and recording, for each
     word, the indexes of the topics it appears in.
     */
    private class SearchHandlerImpl extends DefaultHandler {
        private StringBuffer accumulator;
        /**
         * Position of the topic in srcFiles, as text, added to the list of each word found.
         */
        private String addIndex;
        public SearchHandlerImpl(String addIndex)
        {
            this.addIndex = addIndex;
        }
        public void startDocument() {
            accumulator = new StringBuffer();
        }

        public void characters(char[] buffer, int start, int length) {
            accumulator.append(buffer, start, length);
        }

        /**
         * Text is flushed at every start and end tag, so words in neighbouring elements are never
         * run together; <b>foo</b>bar yields foo and bar.
         */
        public void startElement(String namespaceURL, String localName,
                String qname, Attributes attributes) {
            if (accumulator.length() > 0) {
                extractWords();
            }   
            accumulator.setLength(0);
        }

        public void endElement(String namespaceURL, String localName, String qname) {
            if (accumulator.length() > 0) {
                extractWords();
            }
            accumulator.setLength(0);
        }

        /**
         * Splits on whitespace and the listed punctuation, lowercases each word and adds addIndex
         * to its list once. For topic 3 with the text Install the driver, where install already
         * maps to 0, install becomes 0,3 and the is added as 3. Characters such as '/' and ';' are
         * not delimiters and stay inside words.
         */
        private void extractWords() {
            String text = accumulator.toString().trim();
            StringTokenizer token = new StringTokenizer(text, "" + " \t\n\r\f"
                    + "\"" + "~!@#$%^&*()_+=-`':?><" + "," + ".[]{}\\");
            String str;
            while (token.hasMoreTokens()) {
                str = token.nextToken().toLowerCase();
                Object sI = indexis.get(str);
                if (sI == null) {
                    indexis.put(str, addIndex);
                } else {
                    String s = sI.toString();
                    // The list is compared entry by entry, so index 1 is not mistaken for part of
                    // 12.
                    StringTokenizer tk = new StringTokenizer(s, ",");
                    String stk;
                    boolean bFind = false;
                    while (tk.hasMoreTokens()) {
                        stk = tk.nextToken();
                        if (stk.equals(addIndex)) {
                            bFind = true;
                            break;
                        }
                    }
                    if (!bFind) {
                        indexis.put(str, s + "," + addIndex);
                    }
                }
            }
        }
    }
}
