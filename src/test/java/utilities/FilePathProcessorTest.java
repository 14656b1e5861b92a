/*
 * Tests of the path and URL rules that the script actions rest on.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilePathProcessorTest {

	@Test
	void filePathsKeepDriveLettersAndJoinRelativeOnesWithJavaPrefixKept() {
		// A path with a drive letter comes back as it is, even on a base without one.
		assertEquals("C:/apps/x.jar", FilePathProcessor.getFilePath("C:/apps/x.jar", "/opt/j"));
		assertEquals("/opt/j/bin/app.jar", FilePathProcessor.getFilePath("bin/app.jar", "/opt/j"));
		// Launch words such as java -jar stay in front, and only the path after them is joined to
		// the base.
		assertEquals("java -jar /opt/j/bin/app.jar", FilePathProcessor.getFilePath("java -jar bin/app.jar", "/opt/j"));
	}

	@Test
	void containsSpaceIgnoresLaunchWords() {
		assertFalse(FilePathProcessor.containsSpace("java -jar a.jar"));
		// The spaces in java -jar don't count, but the one inside "my app.jar" does.
		assertTrue(FilePathProcessor.containsSpace("java -jar my app.jar"));
	}

	@Test
	void urlsKeepAbsoluteAndJoinRelativeToRoot() {
		assertEquals("https://host/x.xml", FilePathProcessor.getUrl("https://host/x.xml", "http://root"));
		// A relative URL is joined to a root without a trailing slash, with one slash between
		// them.
		assertEquals("http://root/files/x.zip", FilePathProcessor.getUrl("files/x.zip", "http://root"));
	}
}
