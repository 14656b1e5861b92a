/*
 * Fetches an update list as XML and collects the entries newer than version 2.0. Each element of
 * the root is read as a version, taken from its first element's text, and a script URL, taken from
 * its second element's text. An entry is kept as a two-element array when its version parses above 2.0.
 * main runs the method and discards the result.
 */
package utilities;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestXmlRead {

	public static void main(String[] args) {
		new TestXmlRead().getUpdateScripts();
	}

	private String[][] getUpdateScripts() {
		ArrayList<String[]> alUpdates = new ArrayList<String[]>(5);
		String[][] strUpdates = null;
		try {
			String strUpdateScript = "http://www.updates.example/journal/test-update-web-service/updates.xml";
			// Set before the document is fetched, so the HTTP request can send this user agent.
			System.setProperty("http.agent", "resonance-journal");
			Document xmlDoc = new XML_DocumentBuilder().getDocument(strUpdateScript);
			Element elmtRoot = xmlDoc.getDocumentElement();
			NodeList ndeUpdates = elmtRoot.getChildNodes();
			for (int i = 0; i <= ndeUpdates.getLength() - 1; i++) {
				Node ndeUpdate = ndeUpdates.item(i);
				// Whitespace between elements stays in the tree, so only elements are read, and
				// each one's first two child elements hold the version and the script URL.
				if (ndeUpdate.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				NodeList nlFields = ((Element) ndeUpdate).getElementsByTagName("*");
				String strVersion = nlFields.item(0).getFirstChild().getNodeValue();
				String strScriptUrl = nlFields.item(1).getFirstChild().getNodeValue();
				// For example, 2.1 is kept and 2.0 is not; a non-numeric version throws, and the
				// method returns null.
				if (Double.valueOf(strVersion) > 2.0) {
					String[] strUpdateRecord = new String[2];
					strUpdateRecord[0] = strVersion;
					strUpdateRecord[1] = strScriptUrl;
					alUpdates.add(strUpdateRecord);
					System.out.println("Version = " + strVersion);
				}
			}
			strUpdates = new String[alUpdates.size()][2];
			for (int i = 0; i <= alUpdates.size() - 1; i++) {
				strUpdates[i] = alUpdates.get(i);
			}
		} catch (Exception ex) {
			System.err.println("Error at JournalInstaller<init>: " + ex);
		} finally {
			return strUpdates;
		}
	}
}
