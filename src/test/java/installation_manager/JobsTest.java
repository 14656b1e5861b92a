/*
 * Runs the installer end to end against temporary folders. Each test writes a settings file and an
 * update list that point at file: URLs under the JUnit temp folder, and builds a Derby journal
 * database at a known version. It then starts Installation_Manager in one mode and waits for its
 * task. Finally it checks the error count, the stored version and the folders the scripts made.
 * Writing settings repoints the user.dir property, so tearDown puts it back and disposes the
 * installer's window after every test.
 */
package installation_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's jobs, each run as main() starts it.
 */
class JobsTest
{
    /**
     * Read once when the class loads, before any test repoints user.dir, so tearDown can restore
     * the starting value.
     */
    static final String USER_DIR = System.getProperty("user.dir");

    @TempDir
    File fleTemp;
    /**
     * Set by each test so tearDown can dispose its window; it stays null if a test throws before
     * the installer is built.
     */
    Installation_Manager instMan;

    @AfterEach
    void tearDown()
    {
        // Without this, a changed user.dir would leak into later tests, which resolve
        // installer-settings.xml from it.
        System.setProperty("user.dir", USER_DIR);
        if (instMan != null)
        {
            instMan.gui.dispose();
        }
    }

    /**
     * Writes an update list of 1.5, 2.2 and 2.1, its elements indented by strIndent, whose scripts each set their version in the database and create a folder.
     */
    File writeUpdates(String strIndent) throws Exception
    {
        File fleServer = new File(fleTemp, "server");
        fleServer.mkdirs();
        String strList = "<updates>";
        // Listed newest first on purpose, so the tests show that the installer orders the scripts
        // itself rather than following the list.
        for (String strVersion : new String[] {"2.2", "2.1", "1.5"})
        {
            File fleScript = new File(fleServer, "update-" + strVersion + ".xml");
            // Each script both stores its version and creates a ran-<version> folder. A test can
            // then tell which scripts ran from the folders, and which ran last from the stored
            // version.
            Files.writeString(fleScript.toPath(), "<update update-version=\"" + strVersion + "\"><action><create-folder>ran-" + strVersion
                    + "</create-folder></action><action><runSQL>UPDATE TBL_JOURNAL_SETTINGS SET JOURNAL_VERSION = " + strVersion
                    + " WHERE SETTINGS_ID = 1</runSQL></action></update>");
            // strIndent goes between every element, so with "\n    " the list carries whitespace
            // text nodes that the reader has to step over.
            strList += strIndent + "<update>" + strIndent + "<version>" + strVersion + "</version>" + strIndent + "<script>" + fleScript.toURI() + "</script>" + strIndent + "</update>";
        }
        Files.writeString(new File(fleServer, "updates.xml").toPath(), strList + strIndent + "</updates>");
        TestSupport.writeSettings(fleTemp, fleServer, "install.xml", "updates.xml");
        return fleServer;
    }

    @Test
    void updateWithFolderAndVersionRunsNewerScriptsOldestFirst() throws Exception
    {
        writeUpdates("\n    "); // an indented list; the update with no argument reads one without whitespace
        File fleJournal = new File(fleTemp, "journal");
        TestSupport.createJournalDatabase(fleJournal, 2.0);
        // The journal is at 2.0, so 2.1 and then 2.2 should run, leaving 2.2 stored. 1.5 is older
        // and is skipped, so no ran-1.5 folder appears.
        instMan = TestSupport.run(Installation_Manager.UPDATE_MODE, fleJournal.getPath(), 2.0);
        // The report is the failure message, so a failing run shows what went wrong.
        assertEquals(0, instMan.intErrorCount, instMan.strUpdateReport);
        assertEquals(2.2, TestSupport.readVersion(fleJournal));
        assertTrue(new File(fleJournal, "ran-2.1").isDirectory());
        assertFalse(new File(fleJournal, "ran-1.5").exists());
    }

    @Test
    void newInstallationRunsInstallScriptInFolder() throws Exception
    {
        File fleServer = writeUpdates("");
        Files.writeString(new File(fleServer, "install.xml").toPath(), "<install><action><create-folder>Resonance_Journal</create-folder></action>"
                + "<action><set-working-directory>Resonance_Journal</set-working-directory></action><action><create-folder>data</create-folder></action></install>");
        // The target is fleTemp itself. The script creates Resonance_Journal, moves into it and
        // then creates data, so data must end up nested inside Resonance_Journal if
        // set-working-directory took effect.
        instMan = TestSupport.run(Installation_Manager.NEW_INSTALL_MODE, fleTemp.getPath(), -1);
        assertEquals(0, instMan.intErrorCount, instMan.strUpdateReport);
        assertTrue(new File(fleTemp, "Resonance_Journal/data").isDirectory());
    }

    @Test
    void updateWithNoArgumentReadsVersionOfChosenFolder() throws Exception
    {
        writeUpdates("");
        File fleJournal = new File(fleTemp, "journal");
        TestSupport.createJournalDatabase(fleJournal, 2.1);
        Files.writeString(new File(fleJournal, "start-up.xml").toPath(), "<start-up><password-set>true</password-set></start-up>");
        // With no folder given, the installer asks for one through a file chooser, and the test
        // has to find that dialog and answer it.
        instMan = new Installation_Manager(Installation_Manager.INDETERMINATE_MODE, null, -1);
        JFileChooser fc = null;
        // Polls every 100 ms for up to 600 tries, about a minute, until a showing JDialog whose
        // first component is a JFileChooser appears.
        for (int i = 0; fc == null && i < 600; i++)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
            {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
                {
                    fc = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        final JFileChooser fcChosen = fc;
        // Swing components are driven on the event thread; invokeAndWait also makes sure the
        // choice is made before the test waits on the task.
        SwingUtilities.invokeAndWait(() -> { fcChosen.setSelectedFile(fleJournal); fcChosen.approveSelection(); });
        try
        {
            // An exception from the task is ignored here; the assertions below judge the run.
            instMan.instTask.get();
        }
        catch (Exception ex)
        {
        }
        assertEquals(0, instMan.intErrorCount, instMan.strUpdateReport);
        // The chosen folder's database says 2.1, so only 2.2 should run. The version reaching 2.2
        // with no ran-2.1 folder shows the version came from that folder.
        assertEquals(2.2, TestSupport.readVersion(fleJournal));
        assertFalse(new File(fleJournal, "ran-2.1").exists());
    }

    @Test
    void missingSettingsAreReportedAsError() throws Exception
    {
        // user.dir points at an empty temp folder with no
        // Installation_Manager/installer-settings.xml, so the installer has no server root to
        // read.
        System.setProperty("user.dir", fleTemp.getPath());
        instMan = TestSupport.run(Installation_Manager.UPDATE_MODE, fleTemp.getPath(), 2.0);
        assertTrue(instMan.strUpdateReport.contains("Cannot find update service server"), instMan.strUpdateReport);
    }
}
