/*
 * Exercises each script action on its own against one journal folder that all tests share. setUp
 * writes the settings and a Derby journal, then runs one update so the installer works in that
 * folder. It then restarts the Derby network server through the installer's nsc so SQL actions
 * reach the database again. run wraps action elements in an update element and resets the error
 * count and report. It passes the parsed document to readUpdateActions and returns the errors
 * counted. The tests share static state and one folder, so each uses its own paths.
 */
package installation_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The script actions, run through readUpdateActions on a journal folder that an installer has updated.
 */
class ScriptActionsTest
{
    /**
     * Static so it lasts across all tests, matching the single installer made in setUp.
     */
    @TempDir
    static File fleTemp;
    static File fleJournal;
    static Installation_Manager instMan;

    @BeforeAll
    static void setUp() throws Exception
    {
        // writeSettings repoints user.dir, so the value is saved here and restored once the setup
        // run is over.
        String strUserDir = System.getProperty("user.dir");
        File fleServer = new File(fleTemp, "server");
        fleServer.mkdirs();
        Files.writeString(new File(fleServer, "updates.xml").toPath(), "<updates></updates>");
        TestSupport.writeSettings(fleTemp, fleServer, "install.xml", "updates.xml");
        fleJournal = new File(fleTemp, "journal");
        TestSupport.createJournalDatabase(fleJournal, 2.0);
        instMan = TestSupport.run(Installation_Manager.UPDATE_MODE, fleJournal.getPath(), 2.0);
        System.setProperty("user.dir", strUserDir);
        instMan.nsc.start(null); // the task shuts Derby's server down when it ends; the actions below need it again
        // Tries a ping up to 100 times, 100 ms apart, about ten seconds, so the tests start only
        // once the server answers.
        for (int i = 0; i < 100; i++)
        {
            try
            {
                instMan.nsc.ping();
                break;
            }
            catch (Exception ex)
            {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        // Stops the server restarted in setUp and closes the installer's window.
        instMan.nsc.shutdown();
        instMan.gui.dispose();
    }

    /**
     * Runs the actions given as one script and returns the errors they counted.
     */
    static int run(String strActions) throws Exception
    {
        // Reset so that each call reports only the errors of its own actions.
        instMan.intErrorCount = 0;
        instMan.strUpdateReport = "";
        // The actions are wrapped in an update element, as a script's root would be, and parsed
        // straight from a string.
        Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<update update-version=\"2.1\">" + strActions + "</update>")));
        instMan.readUpdateActions(xmlDoc);
        return instMan.intErrorCount;
    }

    static File journalFile(String strPath)
    {
        return new File(fleJournal, strPath);
    }

    @Test
    void createCopyAndDeleteFolders() throws Exception
    {
        assertEquals(0, run("<action><create-folder>folder-a/sub</create-folder></action>"));
        // Creating a folder that already exists counts as one error, so the second identical call
        // returns 1.
        assertEquals(1, run("<action><create-folder>folder-a/sub</create-folder></action>"));
        Files.writeString(journalFile("folder-a/sub/f.txt").toPath(), "text");
        // The copy takes the whole tree, so folder-c/sub/f.txt appears with the same text.
        assertEquals(0, run("<action><copy><source>folder-a</source><destination>folder-c</destination></copy></action>"), instMan.strUpdateReport);
        assertEquals("text", Files.readString(journalFile("folder-c/sub/f.txt").toPath()));
        assertEquals(0, run("<action><delete>folder-a</delete></action>"));
        assertFalse(journalFile("folder-a").exists());
    }

    @Test
    void renameRenamesInsideJournalFolder() throws Exception
    {
        journalFile("newdir").mkdirs();
        Files.writeString(journalFile("newdir/copy.txt").toPath(), "text");
        // Both the path and the new name are relative to the journal folder. The file stays in
        // newdir under its new name.
        run("<action><rename><path>newdir/copy.txt</path><new-name>renamed.txt</new-name></rename></action>");
        assertTrue(journalFile("newdir/renamed.txt").exists());
        assertFalse(journalFile("newdir/copy.txt").exists());
    }

    @Test
    void downloadFromServerRootAndUnzip() throws Exception
    {
        File fleFiles = new File(fleTemp, "files");
        fleFiles.mkdirs();
        Files.writeString(new File(fleFiles, "notes.txt").toPath(), "notes");
        writeZip(new File(fleFiles, "good.zip"), "app/readme.txt");
        writeZip(new File(fleFiles, "bad.zip"), "../evil.txt");
        // The trailing slash of the file: URI is stripped so the root has the same form as in the
        // settings file; relative download sources are joined to it. bad.zip downloads without an
        // error, since only unzipping it looks at its entries.
        assertEquals(0, run("<action><set-server-root>" + fleFiles.toURI().toString().replaceAll("/$", "") + "</set-server-root></action>"
                + "<action><download><source>notes.txt</source><destination>dl/notes.txt</destination></download></action>"
                + "<action><download><source>good.zip</source><destination>dl/good.zip</destination></download></action>"
                + "<action><download><source>bad.zip</source><destination>dl/bad.zip</destination></download></action>"
                + "<action><unzip><zip-file>dl/good.zip</zip-file><output-folder>out</output-folder></unzip></action>"), instMan.strUpdateReport);
        assertEquals("notes", Files.readString(journalFile("dl/notes.txt").toPath()));
        assertEquals("zipped", Files.readString(journalFile("out/app/readme.txt").toPath()));
        // bad.zip's only entry is ../evil.txt, which would land at journal/evil.txt. Unzipping it
        // counts one error and leaves that file unwritten.
        assertEquals(1, run("<action><unzip><zip-file>dl/bad.zip</zip-file><output-folder>out</output-folder></unzip></action>"));
        assertTrue(instMan.strUpdateReport.contains("Error unzipping"));
        assertFalse(journalFile("evil.txt").exists());
    }

    /**
     * Writes a zip holding one entry, named strEntry, whose content is the text "zipped".
     */
    static void writeZip(File fleZip, String strEntry) throws Exception
    {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fleZip)))
        {
            zos.putNextEntry(new ZipEntry(strEntry));
            zos.write("zipped".getBytes());
            zos.closeEntry();
        }
    }

    @Test
    void runSQLChangesDatabaseAndCountsBadStatement() throws Exception
    {
        // The statement runs on the journal's database through the restarted server, and its
        // effect is read back with TestSupport.readVersion.
        assertEquals(0, run("<action><runSQL>UPDATE TBL_JOURNAL_SETTINGS SET JOURNAL_VERSION = 3.5 WHERE SETTINGS_ID = 1</runSQL></action>"), instMan.strUpdateReport);
        assertEquals(3.5, TestSupport.readVersion(fleJournal));
        // A statement on a missing table counts one error instead of ending the run.
        assertEquals(1, run("<action><runSQL>UPDATE NO_SUCH_TABLE SET X = 1</runSQL></action>"));
    }

    @Test
    void setProgressMovesBarAndUnknownTagIsError() throws Exception
    {
        assertEquals(0, run("<action><set-progress>40</set-progress></action>"));
        // Polls up to 50 times, 100 ms apart, because the bar can show the new value a little
        // later than the action returns.
        for (int i = 0; instMan.gui.pBar.getValue() != 40 && i < 50; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(40, instMan.gui.pBar.getValue());
        // An unknown action tag counts one error and is named in the report.
        assertEquals(1, run("<action><no-such-action>x</no-such-action></action>"));
        assertTrue(instMan.strUpdateReport.contains("no-such-action"));
    }

    @Test
    void runExternalAppPassesParametersWaitsOrDefers() throws Exception
    {
        File fleApp = journalFile("app.sh");
        // The script writes its arguments to args.txt beside itself, so the test can see exactly
        // what was passed.
        Files.writeString(fleApp.toPath(), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args.txt\"\n");
        fleApp.setExecutable(true);
        new ProcessBuilder("true").start().waitFor(); // the JDK reads os.name once, when it first starts a process
        String strOS = System.getProperty("os.name");
        // With os.name set to a Windows name, the installer picks the win path; the mac value none
        // is never used.
        System.setProperty("os.name", "Windows 10");
        try
        {
            assertEquals(0, run("<action><runExternalApp><path><win>app.sh</win><mac>none</mac></path><parameter>-a</parameter><parameter>-b</parameter>"
                    + "<wait>true</wait></runExternalApp></action>"), instMan.strUpdateReport);
            assertEquals("-a -b", Files.readString(journalFile("args.txt").toPath()).trim());
            // With doLater, the app is not run. The path and arguments are recorded instead, so
            // args.txt still holds the first run's "-a -b".
            assertEquals(0, run("<action><runExternalApp><path><win>app.sh</win></path><parameter>-c</parameter><wait>doLater</wait></runExternalApp></action>"));
            assertTrue(instMan.blnDoLater);
            // The recorded path is the full journal path, and the second element is " -c" with its
            // leading space, which the expected "| -c" spells out.
            assertEquals(fleApp.getPath() + "| -c", instMan.strDoLaterArgs[0] + "|" + instMan.strDoLaterArgs[1]);
            assertEquals("-a -b", Files.readString(journalFile("args.txt").toPath()).trim());
            // A path to an app that isn't there counts one error.
            assertEquals(1, run("<action><runExternalApp><path><win>missing.exe</win></path><wait>true</wait></runExternalApp></action>"));
            Files.writeString(journalFile("slow.sh").toPath(), "#!/bin/sh\nsleep 20\n");
            journalFile("slow.sh").setExecutable(true);
            long lngStart = System.currentTimeMillis();
            // With wait false, slow.sh, which sleeps 20 s, is started and the action returns at
            // once. The 10 s bound leaves room for a slow machine while still catching a wait.
            assertEquals(0, run("<action><runExternalApp><path><win>slow.sh</win></path><wait>false</wait></runExternalApp></action>"));
            assertTrue(System.currentTimeMillis() - lngStart < 10000, "an app that isn't waited for holds the installer up");
        }
        finally
        {
            // Restored in finally so a failed assertion can't leave later tests seeing a Windows
            // os.name.
            System.setProperty("os.name", strOS);
        }
    }
}
