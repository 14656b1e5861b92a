package installation_manager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.derby.jdbc.EmbeddedDriver;

/**
 * Helpers for the tests: settings files, journal databases and runs of the installer as main() starts it.
 */
class TestSupport
{
    /**
     * Writes installer-settings.xml under fleDir and points user.dir at fleDir; the server root is a file: URL to fleServer.
     */
    static void writeSettings(File fleDir, File fleServer, String strInstallScript, String strUpdateList) throws Exception
    {
        File fleSettings = new File(fleDir, "Installation_Manager/installer-settings.xml");
        fleSettings.getParentFile().mkdirs();
        Files.writeString(fleSettings.toPath(), "<settings><server-root>" + fleServer.toURI().toString().replaceAll("/$", "")
                + "</server-root><install-script>" + strInstallScript + "</install-script><update-list>" + strUpdateList + "</update-list></settings>");
        System.setProperty("user.dir", fleDir.getPath());
    }

    /**
     * Runs the installer and waits for its task to end; a task that ends in an exception has still ended.
     */
    static Installation_Manager run(int intMode, String strFolder, double dblVersion) throws Exception
    {
        Installation_Manager instMan = new Installation_Manager(intMode, strFolder, dblVersion);
        try
        {
            instMan.instTask.get(120, TimeUnit.SECONDS);
        }
        catch (ExecutionException ex)
        {
        }
        return instMan;
    }

    static Connection connect(File fleJournal, boolean blnCreate) throws Exception
    {
        return new EmbeddedDriver().connect("jdbc:derby:" + fleJournal.getPath() + "/Journal_Database" + (blnCreate ? ";create=true" : ""), new Properties());
    }

    static void createJournalDatabase(File fleJournal, double dblVersion) throws Exception
    {
        try (Connection con = connect(fleJournal, true))
        {
            con.createStatement().executeUpdate("CREATE TABLE TBL_JOURNAL_SETTINGS (SETTINGS_ID INT PRIMARY KEY, JOURNAL_VERSION DOUBLE)");
            PreparedStatement pst = con.prepareStatement("INSERT INTO TBL_JOURNAL_SETTINGS VALUES (?, ?)");
            pst.setInt(1, 1);
            pst.setDouble(2, dblVersion);
            pst.executeUpdate();
        }
    }

    static double readVersion(File fleJournal) throws Exception
    {
        try (Connection con = connect(fleJournal, false))
        {
            PreparedStatement pst = con.prepareStatement("SELECT JOURNAL_VERSION FROM TBL_JOURNAL_SETTINGS WHERE SETTINGS_ID = ?");
            pst.setInt(1, 1);
            ResultSet rst = pst.executeQuery();
            rst.next();
            return rst.getDouble(1);
        }
    }
}
