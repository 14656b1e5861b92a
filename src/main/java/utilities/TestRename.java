/*
 * Renames a file or folder to a new name in the same parent directory and prints whether it
 * worked; main runs it on one sample folder.
 */
package utilities;

import java.io.File;

public class TestRename {
	public TestRename(String strFileToRename, String strNewName) {
		boolean blnHasWorked = false;
		try {
			File fleOldName = new File(strFileToRename);
			// A bare name has no parent, and the new name then stays in the current folder too.
			File fleNewFile = new File(fleOldName.getParentFile(), strNewName);
			// A missing source skips the rename and reports false; renameTo also returns false
			// rather than throwing when it fails.
			if (fleOldName.exists())
				blnHasWorked = fleOldName.renameTo(fleNewFile);
			System.out.println("Has worked: " + blnHasWorked);
		} catch (Exception ex) {
			System.out.println("Error at TestRename.TestRename: " + ex);
		}

	}

	public static void main(String[] args) {
		try {
			new TestRename("c:/sandbox/Resonance Journal for Mac",
					"Resonance_Journal");
		} catch (Exception ex) {
			System.out.println("Error at TestRename.main: " + ex);
		}
	}
}
