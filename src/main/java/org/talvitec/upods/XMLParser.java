/*
 * Opens the URL's stream, parses it with a default DocumentBuilderFactory, and keeps the resulting
 * Document in a field that getDomElement hands out. getXmlFromUrl must succeed first; before any
 * successful call, getDomElement returns null.
 */
package org.talvitec.upods;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads a feed over the network and parses it into a DOM document. Tag names keep their prefixes
 * (for example "itunes:image"), as FeedAdder looks them up.
 */
public class XMLParser {

	private Document document;

	/** Reads and parses the feed; a failed read or a malformed feed throws. */
	public void getXmlFromUrl(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// A default factory is not namespace-aware, which is why tag names keep their
			// prefixes.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			// The stream is closed whether parsing succeeds or throws.
			in.close();
		}
	}

	public Document getDomElement() {
		return document;
	}
}
