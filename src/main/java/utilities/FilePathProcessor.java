/*
 * Static helpers that turn paths and URLs from configuration into usable ones. A relative file
 * path or URL is joined under a given root. A launch command of the form java -jar path keeps its
 * prefix while the path inside it is resolved, and the space test ignores that prefix. Each method
 * catches its own exceptions, prints them, and returns its default, an empty string or false.
 */
package utilities;

public class FilePathProcessor {

	/**
	 * Prints false: after java and -jar are removed and the string is trimmed, the sample path has
	 * no space.
	 */
	public static void main(String[] args) {
		System.out.println(containsSpace("java -jar Resonance_Journal/JavaVersion.jar"));
	}

	/**Method to return the correctly formatted path *
	 * for the file assuming that the path might be *
	 * given as an absolute or a relative path.     */
	public static String getFilePath(String strPath, String strRJFolder) {
		// Stays empty if anything throws, for example on a null, empty or one-character path, and
		// is returned as it stands.
		String strReturnPath = "";
		boolean blnJava = false;
		try {
			// Strip the java -jar launch command if it's there
			if (strPath.toLowerCase().contains("java") &&
					strPath.toLowerCase().contains("-jar")) {
				// replace is case-sensitive and removes every occurrence of each word, wherever it
				// appears in the string.
				strPath = strPath.replace("java", "");
				strPath = strPath.replace("-jar", "");
				strPath = strPath.trim();
				blnJava = true;
			}
			// Only a letter followed by a colon counts as absolute, so C:/apps/x.jar is returned
			// unchanged. Any other path, including one starting with a slash, is joined to
			// strRJFolder with a forward slash. Example: java -jar bin/app.jar with folder /opt/j
			// gives java -jar /opt/j/bin/app.jar.
			if (((strPath.charAt(0) >= 'A' && strPath.charAt(0) <= 'Z') ||
					(strPath.charAt(0) >= 'a' && strPath.charAt(0) <= 'z')) &&
					strPath.charAt(1) == ':') {
				// A drive letter followed by a colon means
				// that this path is meant to be absolute
				strReturnPath = strPath;
			} else {
				// This is a relative path and will be appended to the root
				// journal folder
				if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
					// Mac OS X
					strReturnPath = strRJFolder + "/" + strPath;
				} else {
					// Other systems
					strReturnPath = strRJFolder + "/" + strPath;
				}
			}
			if (blnJava) {
				strReturnPath = "java -jar " + strReturnPath;
			}
		} catch (Exception ex) {
			System.err.println("Error at FilePathProcesor.getFilePath: " + ex);
		} finally {
			return strReturnPath;
		}
	}
	
	public static String getUrl(String strUrl, String strRoot) {
		String strAbsoluteUrl = "";
			try {
				if (strUrl.toLowerCase().startsWith("http:") ||
						strUrl.toLowerCase().startsWith("https:") ||
						strUrl.toLowerCase().startsWith("www.")) {
					System.out.println("Absolute url");
					strAbsoluteUrl = strUrl;
				} else {
					System.out.println("Relative url");
					strAbsoluteUrl = strRoot + "/" + strUrl;
				}
			} catch (Exception ex) {
				System.err.println("Error at FilePathProcessor.getUrl: " + ex);
			} finally {
				return strAbsoluteUrl;
			}
		}
	
	/**This method returns a boolean according to whether the *
	 * file path contains a space character. The method allows *
	 * for the path itself to contain the 'java' or '-jar'     *
	 * command if this is what is handed to the method. This   *
	 * allows for the path to be a launch path or just a path  *
	 * without the launch command.                             */
	public static boolean containsSpace(String strPath) {
		boolean blnContainsSpace = false;
		try {
			// Trim the java -jar part if it's there
			if (strPath.toLowerCase().contains("java") &&
					strPath.toLowerCase().contains("-jar")) {
				strPath = strPath.replace("java", "");
				strPath = strPath.replace("-jar", "");
				strPath = strPath.trim();
			}
			// The space is checked only after the launch words are removed and the result trimmed.
			// java -jar a.jar gives false, while java -jar my app.jar trims to my app.jar and
			// gives true. A null path gives false.
			if (strPath.contains(" ")) blnContainsSpace = true;
		} catch (Exception ex) {
			System.err.println("Error at FilePathProcessor.containsSpace: " + ex);
		} finally {
			return blnContainsSpace;
		}
	}
}
