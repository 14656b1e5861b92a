/*
 * Parses an XML document from a path or URL into a DOM tree, dropping comments and turning off
 * external entities and external DTD loading. Any failure, including a feature the parser does not
 * support or a failed fetch, prints the message and returns null, so callers must check for null.
 */
package utilities;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XML_DocumentBuilder {

	public Document getDocument(String argPath) {
		try {
			System.out.println("XML Doc Path: " + argPath);
			DocumentBuilderFactory factory =
					DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			factory.setIgnoringElementContentWhitespace(true);
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			System.out.println("\n\nUSER AGENT: " + System.getProperty("http.agent"));
			// The argument is used as a system ID, so the parser itself opens it as a URL or a
			// file.
			return builder.parse(new InputSource(argPath));
		} catch (Exception e) {
			System.err.println("Error at XML_DocumentBuilder: " + e.getMessage());
			return null;
		}
	}
}
