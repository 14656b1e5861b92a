/*
 * Extracts every entry of a zip archive into an output folder, creating the folder and the parent
 * directories of entries as needed. Before anything is written, each entry's resolved location is
 * checked against the canonical output folder, and an entry that would land outside it stops
 * extraction. unzip returns true only if the whole archive was read. On any exception it prints
 * the error and returns false, and files already extracted stay in place. Both streams are closed
 * either way.
 */
package utilities;

import installation_manager.Installation_Manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUnzip {

	private static final String INPUT_ZIP_FILE = "c:/users/someuser/documents/aaaa/update-test-files/zip-experiment/newbuild.zip";
	private static final String OUTPUT_FOLDER = "c:/users/someuser/documents/aaaa/update-test-files/unzipped";
	Installation_Manager instMan;

	public boolean unzip(String strZipFile, String strOutputFolder, Installation_Manager instManIn) {
		instMan = instManIn;
		boolean blnSuccess = false;
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try {
			// Check output extract folder
			File fleOutputFolder = new File(strOutputFolder);
			if (!fleOutputFolder.exists()) {
				// mkdir creates only the last level of the path.
				fleOutputFolder.mkdir();
			}
			// Get the zip file stream
			zis = new ZipInputStream(new FileInputStream(strZipFile));
			// The canonical form resolves links and . or .. segments, so the containment check
			// compares real locations.
			File fleBase = new File(strOutputFolder + File.separator).getCanonicalFile();
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {
				String fileName = ze.getName();
				File newFile = new File(strOutputFolder + File.separator + fileName);
				// An entry name such as ../x.txt resolves above the base and throws here, which
				// the catch turns into a false result.
				if (!isInsideFolder(newFile, fleBase)) {
					throw new IOException("Zip entry is outside the output folder: " + fileName);
				}
				// Unzip file
				if (ze.isDirectory()) {
					newFile.mkdir();
				} else {
					// Make the necessary directories first
					new File(newFile.getParent()).mkdirs();
					// Write out the file
					fos = new FileOutputStream(newFile);
					int len;
					// Copies the current entry through the reused 1 KB buffer until read reports
					// no more bytes for that entry.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					fos.close();
				}
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
			blnSuccess = true;
		} catch (Exception ex) {
			System.err.println("Error at FileUnzip.unzip: " + ex);
		} finally {
			// Closes what an exception left open; closing a stream twice does nothing.
			try {
				if (fos != null) fos.close();
				if (zis != null) zis.close();
			} catch (IOException ex) {
			}
			return blnSuccess;
		}
	}

	/**
	 * Path.startsWith compares whole name elements, so /out/a counts as inside /out but /outer/a
	 * does not.
	 */
	private static boolean isInsideFolder(File fleTarget, File fleBase) throws IOException {
		return fleTarget.getCanonicalFile().toPath().startsWith(fleBase.toPath());
	}
}
