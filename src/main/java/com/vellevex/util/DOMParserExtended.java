package com.vellevex.util;

import org.apache.xerces.parsers.DOMParser;

/**
 * The Xerces DOM parser that the DITA cleaner reads its files with.
 */
public class DOMParserExtended extends DOMParser {
}
