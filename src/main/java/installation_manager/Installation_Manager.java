/*
 * Installs or updates the journal by running XML action scripts on a background SwingWorker, while
 * a Display window shows styled progress text. main turns the command-line arguments into a run
 * mode, a folder and a version. The constructor then reads installer-settings.xml, builds the
 * window and starts the task. The task starts an embedded Derby network server, picks either the
 * install script or the list of newer update scripts, and passes each parsed document to
 * readUpdateActions. That method sends each action element, by tag name, to a handler that
 * resolves paths against strRJFolder or URLs against strServerFiles. Most handlers catch their own
 * exceptions into the shared strUpdateReport and intErrorCount, and the task prints both at the
 * end.
 */
package installation_manager;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import org.apache.derby.drda.NetworkServerControl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utilities.ConnectTo;
import utilities.FilePathProcessor;
import utilities.FileUnzip;
import utilities.XML_DocumentBuilder;

/**
 * The Installation_Manager runs the actions of xml scripts to install / update the Resonance Journal.
 *
 * <h5>Actions are defined thus: -</h5>
 *     <ul>
 *         <li><p>Set working directory: <set-working-directory>fileName</set-working-directory>  </p>
 *               <p> - value "user-input" lets the end-user select the folder </p></li>
 *         <li><p>Set Server Root: <set-server-root>path</set-server-root>  </p>
 *               <p> - value is the server root used for downloads </p></li>
 *         <li><p>Set progress: <set-progress>value</set-progress> </p></li>
 *         <li><p>Create shortcut: <create-shortcut> target, start-menu </create-shortcut> </p></li>
 *         <li><p>Create Folder: <create-folder>fileName</create-folder> </p></li>
 *         <li><p>Download: <download> source, destination </download> </p></li>
 *         <li><p>Copy: <copy> source, destination </copy> </p></li>
 *         <li><p>Rename: <rename> path, new name </rename> </p></li>
 *         <li><p>Delete: <delete>fileName</delete>  </p></li>
 *         <li><p>Unzip: <unzip> zip file, output folder </unzip>  </p></li>
 *         <li><p>Run SQL: <runSQL>statement</runSQL> </p></li>
 *         <li><p>Run external app: <runExternalApp> platform paths, parameters, wait </runExternalApp> </p></li>
 *         <li><p>Testing: <testing>message</testing> </p></li>
 *     </ul>
 */
public class Installation_Manager implements PropertyChangeListener, ActionListener
{

    /**
     * Set from the command line, from the mac folder check, from the folder chooser or from a
     * set-working-directory action; every relative path in a script is resolved against whatever
     * value it holds at that moment.
     */
    String strRJFolder;                     // path to install folder - no space in path on macs
    /**
     * Only the set-server-root action assigns this, and download resolves its sources against it,
     * so a script must set the server root before its first download action.
     */
    String strServerFiles;                  // server for installation files (i.e. http://...... or local filesystem)
    /**
     * Appended to by the catch blocks throughout the class and printed once, with intErrorCount,
     * in the task's finally block.
     */
    String strUpdateReport = "";            // report of errors and notes shown at the end
    int intErrorCount = 0;
    /**
     * Opened on demand by getRunModeArgForMac, setWorkingDirectory or runSQL, and reused by
     * getCurrentVersion and every later runSQL action; closed when the task finishes.
     */
    Connection dbCon;
    NetworkServerControl nsc = null;
    /**
     * Folder in which createBatchFileShortcut writes its .bat file.
     */
    String strDesktop;
    Display gui;    // initializes GUI object to display processing messages
    /**
     * textOutput appends display text at the end of this document.
     */
    StyledDocument doc; // to be initialized in JournalInstaller constructor
    int intRunMode;             // 0 = new installation, 1 = update
    /**
     * Shown through PathSpaceException when a mac working directory contains a space.
     */
    String strWrkDirPathSpaceError = "The file path to the journals working directory contains a space.  \nPlease change any folder name containing a space within this path accordingly.\nYou may then re-run the installer.  If you have any further problems, please contact the helpdesk.";
    /**
     * Run modes chosen in main; INDETERMINATE_MODE, used when no recognised argument is given, is
     * handled exactly like UPDATE_MODE in doInBackground.
     */
    static final int NEW_INSTALL_MODE = 0;
    static final int UPDATE_MODE = 1;
    static final int INDETERMINATE_MODE = -1;
    
    /**
     * Output targets for textOutput: CONSOLE only prints, DISPLAY_AND_CONSOLE also appends to the
     * window; any other value behaves like CONSOLE.
     */
    static final int CONSOLE = 0;
    static final int DISPLAY_AND_CONSOLE = 1;
    /**
     * Text of the first child of the settings root; the new-install script URL and the update list
     * are both resolved against it.
     */
    final String SERVER_ROOT_DIR;
    /**
     * Text of the second child of the settings root; the script used for a new installation.
     */
    final String INSTALL_SCRIPT; 
    /**
     * Stays -1 until the update path stores the installed version; getUpdateScripts keeps only
     * updates whose version is above it.
     */
    double CURRENT_VERSION = -1;
    /**
     * One row per pending update: index 0 holds the version text and index 1 the script URL.
     */
    String[][] strUpdates;
    /**
     * Wait modes for runIt, chosen in runExternalApp from the wait values "true", "false" and
     * "doLater".
     */
    final int WAIT = 0;
    final int CONTINUE_DONT_WAIT = 1;
    final int DO_LATER = 2;
    /**
     * Set by a runExternalApp action with wait "doLater"; the task's finally block then launches
     * strDoLaterArgs[0] with the parameters in strDoLaterArgs[1] and exits.
     */
    boolean blnDoLater = false;
    String[] strDoLaterArgs = new String[3];
    
    Installation_Task instTask;
    
    /**
     * Order matters: both settings values are read before the window exists (failures only go into
     * the report), and the task starts last, because doInBackground writes to gui and doc at once.
     */
    public Installation_Manager(int intRunMode, String strRJFolderPathIn, double dblCurrentVersionIn)
    {
        strRJFolder = strRJFolderPathIn;
        this.intRunMode = intRunMode; // need to pass this to other class methods both in this class and elsewhere
        // java.net URL connections send this system property as their User-Agent, so the downloads
        // and remote scripts are requested as resonance-journal.
        System.setProperty("http.agent","resonance-journal");
        SERVER_ROOT_DIR = initializeServerRoot();
        INSTALL_SCRIPT = initializeInstallScript();
                
        gui = new Display(this);  
        doc = gui.getStyledDocument();
        strDesktop = System.getProperty("user.home") + File.separator + "desktop";

        instTask = new Installation_Task(this, dblCurrentVersionIn);
        // The listener is registered before execute so that the very first progress change reaches
        // the progress bar.
        instTask.addPropertyChangeListener(this);
        instTask.execute();
    }
    
    /**
     * Only the close button is handled: if the launch box is ticked, the OS-specific journal
     * executable in strRJFolder is started before the JVM exits.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource() == gui.btnClose)
            {
                if(gui.chkLaunchRJ.isSelected())
                {
                    String strRJExecutable = "";
                    if (System.getProperty("os.name").toLowerCase().startsWith("win")) 
                    {
                        strRJExecutable = "Resonance_Journal.exe";
                    }
                    else if (System.getProperty("os.name").toLowerCase().startsWith("mac")) 
                    {
                        strRJExecutable = "Resonance_Journal.jar"; // TODO ... This may not work for mac?  Test!
                    }
                    Runtime rt = Runtime.getRuntime();
                    // Runtime.exec(String) splits the command on whitespace, so a folder path that
                    // contains a space becomes several arguments.
                    rt.exec(strRJFolder + File.separator + strRJExecutable);
                    System.out.println("Launching Resonance Journal");
                }
                
                System.exit(0);
            }
        } 
        catch (Exception ex)
        {
            System.err.println("Error at Installation_Manager.actionPerformed: " + ex);
        }
    }

    /**
     * Runs the whole installation off the event thread; doInBackground does the work and done
     * re-enables the window's controls afterwards.
     */
    class Installation_Task extends SwingWorker<String, String> 
    {
        Installation_Manager instMan;
        /**
         * A value of zero or less means the version is unknown and is read from the database
         * later.
         */
        Double dblCurrentVersion;
        
        public Installation_Task(Installation_Manager instManIn, Double dblCurrentVersionIn)
        {
            instMan = instManIn;
            dblCurrentVersion = dblCurrentVersionIn;
        }
        
        /**
         * Gives readUpdateActions access to the protected setProgress; SwingWorker accepts only 0
         * to 100 and throws IllegalArgumentException otherwise.
         */
        public void updateProgress(int intProgress)
        {
            setProgress(intProgress);
        }
        
        /**
         * Starts Derby, chooses the script by run mode, resolves the working directory and
         * version, runs the scripts, and always prints the summary in the finally block; the
         * string it returns is not shown anywhere.
         */
        @Override
        protected String doInBackground() throws Exception 
        {  
            String strCompletionMessage = "";
            
            try
            {
                // Derby's server messages are printed to the console through an auto-flushing
                // PrintWriter.
                nsc = new NetworkServerControl();
                nsc.start(new PrintWriter(System.out, true));
            
                // --- write to title and confirm install / update
                textOutput("Journal Installation Manager -", gui.getStyTitle(), DISPLAY_AND_CONSOLE);
                textOutput("\n\nTo update an existing installation of the Resonance Journal.", gui.getStyMainHeading(), DISPLAY_AND_CONSOLE);

                String strXMLScript = "";

                // On a mac, the mode taken from the arguments is replaced by the result of the
                // folder check, which can also set strRJFolder and open dbCon.
                if(System.getProperty("os.name").toLowerCase().startsWith("mac")) 
                {
                    textOutput("\n\nRetrieving run mode details for mac installation.", gui.getStyNormal(), CONSOLE);
                    intRunMode = getRunModeArgForMac();
                }

                System.out.println("\n\n **** Run Mode: " + intRunMode);
                // Only NEW_INSTALL_MODE loads the install script; both other modes take the
                // "update" path.
                switch(intRunMode)
                {
                    case INDETERMINATE_MODE:
                    {
                        strXMLScript = "update";
                        break;
                    }
                    case NEW_INSTALL_MODE:
                    {
                        strXMLScript = INSTALL_SCRIPT;
                        break;
                    }
                    case UPDATE_MODE:
                    {
                        strXMLScript = "update";
                        break;
                    }
                }

                // The wait cursor stays on until the finally block below resets it.
                gui.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                gui.txpDisplay.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                if(strXMLScript == "CANCEL")
                {
                    System.exit(0);
                }
                else
                {
                    if(strRJFolder == null) // actually, this will be always null ... need to find out if journal exists or not.
                    {
                        selectWorkingDirectory();
                    }
                    textOutput("\n\nWorking Directory: -  ", gui.getStySubHeading(), CONSOLE);
                    textOutput(strRJFolder, gui.getStyNormal(), CONSOLE);
                    // Throwing here goes straight to the catch below, so nothing is installed or
                    // updated with a spaced path on a mac.
                    if (System.getProperty("os.name").toLowerCase().startsWith("mac")) 
                    {
                        if (FilePathProcessor.containsSpace(strRJFolder))
                        {
                            throw new PathSpaceException (strWrkDirPathSpaceError, strRJFolder, instMan);
                        }
                    }

                    if(strXMLScript.equals("update"))
                    {
                        textOutput("\n\nUpdating ... ", gui.getStySubHeading(), DISPLAY_AND_CONSOLE);
                        // A version of zero or less, such as the -1 from main, is read from the
                        // database through dbCon.
                        if(dblCurrentVersion <=0)
                        {
                            dblCurrentVersion = getCurrentVersion();
                        }

                        // A failed database read also returns -1, so that case too shows this
                        // dialog and exits.
                        if(dblCurrentVersion < 2)
                        {
                            JOptionPane.showMessageDialog(gui, "\nSorry, the new Installation Manager can only update the Resonance Journal from\nversion 2.0 onwards.  For earlier versions, please use the old JournalUpdater to\nupdate your journal to version 2.0, and *then* run the Installation_Manager to update\nto the current version.\n\nPlease contact the helpdesk if you require assistance.\n\n", "Update Failed!", JOptionPane.ERROR_MESSAGE);
                            System.exit(0);
                        }
                        CURRENT_VERSION = dblCurrentVersion;

                        textOutput("\n\nThe current version of your installation is: " + CURRENT_VERSION, gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                        strUpdates = getUpdateScripts();
                        // intRunMode is used as the output target: in update mode it is 1, so the
                        // line goes to the window, but -1 matches no target and only reaches the
                        // console.
                        textOutput("\nThere are " + strUpdates.length + " subsequent update(s) available.  ", gui.getStyNormal(), intRunMode);
                        if(strUpdates.length >= 1)
                        {
                            textOutput("\n\nRunning the updates now ...", gui.getStyNormal(), intRunMode );
                        }
                        textOutput("\n\n-------------------------------------------------------------------------------------------", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                        if(strUpdates.length == 0)
                        {
                            textOutput("\n\nYour journal is already up to date!", gui.getStySubHeading(), DISPLAY_AND_CONSOLE);
                        }
                        else
                        {
                            int intUpdateCount = 0;
                            // The loop runs in reverse list order, so the update listed last in
                            // the update document runs first; each script's file is fetched by
                            // getXMLDoc.
                            for(int i = strUpdates.length -1; i >= 0; i--) // important - loops from end to start array, since most recent update nearer end
                            {
                                strXMLScript = strUpdates[i][1];
                                textOutput("\n\n RUNNING UPDATE: " + strUpdates[i][0] + " ... ", gui.getStySubHeading(), DISPLAY_AND_CONSOLE);
                                textOutput("\nLoading Script: " + strXMLScript, gui.getStyNormal(), CONSOLE);
                                // Progress is reset for each script and may be moved by
                                // set-progress actions inside it.
                                setProgress(0);
                                readUpdateActions(getXMLDoc(strXMLScript));
                                setProgress(100);
                                textOutput("\n\tUpdate " + strUpdates[i][0] + " complete!", gui.getStyBoldText(), DISPLAY_AND_CONSOLE);
                                intUpdateCount++;
                            }
                        }

                        strCompletionMessage = "\n\nUPDATE COMPLETE!";
                    }
                    else
                    {
                        textOutput("\n\n-------------------------------------------------------------------------------------------", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                        textOutput("\n\nCreating new installation of Resonance Journal at - " + strRJFolder + " ....\n\n ", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                        
                        textOutput("\nRUNNING NEW INSTALLATION\n", gui.getStySubHeading(), DISPLAY_AND_CONSOLE);
                        
                        // The install script name is resolved against SERVER_ROOT_DIR through
                        // FilePathProcessor.getUrl.
                        textOutput("\n\nLoading Script: " + FilePathProcessor.getUrl(strXMLScript, SERVER_ROOT_DIR), gui.getStySubHeading(), CONSOLE);
                        setProgress(5);

                        readUpdateActions(getXMLDoc(FilePathProcessor.getUrl(strXMLScript, SERVER_ROOT_DIR)));
                        setProgress(100);
                        textOutput("\n\tNew installation complete!", gui.getStyBoldText(), DISPLAY_AND_CONSOLE);
                        strCompletionMessage = "\n\nNEW INSTALLATION COMPLETE!";
                    }
                }
            } 
            catch (Exception ex)
            {
                // Any exception escaping the steps above, including a PathSpaceException or a null
                // update list, ends the run here; the rest of the scripts are skipped.
                strUpdateReport += "\nInstallation stopped by an error: " + ex + "\n";
                intErrorCount ++;
                System.err.println("Error at Installation_Manager.Installation_Task.doInBackground: " + ex);
            }
            finally
            {
                // Runs after success or failure alike, so the summary with the error count and
                // report is always printed.
                gui.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                gui.txpDisplay.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                textOutput("\n\n--------------------------------------------------------------------------------------------------------------------------------\n"
                        + "--------------------------------------------------------------------------------------------------------------------------------", gui.getStySubHeading(), DISPLAY_AND_CONSOLE);
                textOutput(strCompletionMessage, gui.getStyMainHeading(), DISPLAY_AND_CONSOLE);

                textOutput("\n" + intErrorCount + " error/s detected.\n", gui.getStySubHeading(), DISPLAY_AND_CONSOLE);
                textOutput(strUpdateReport, gui.getStyNormal(), DISPLAY_AND_CONSOLE);

                textOutput("\n--------------------------------------------------------------------------------------------------------------------------------\n"
                        + "--------------------------------------------------------------------------------------------------------------------------------", gui.getStySubHeading(), DISPLAY_AND_CONSOLE);

                // The deferred app starts without waiting and the JVM exits at once, so in this
                // case the database close and server shutdown below are never reached.
                if(blnDoLater)
                {
                    JOptionPane.showMessageDialog(gui, "An external program will launch after the installer closes. \n"
                                                    + "This is necessary to complete the update.", "Launch External Program", JOptionPane.INFORMATION_MESSAGE);
                    instMan.runIt(strDoLaterArgs[0], strDoLaterArgs[1], CONTINUE_DONT_WAIT);
                    System.exit(0);
                }
            }

            if(dbCon != null) // no database connection is made when no action needs one
            {
                dbCon.close();
            }
            nsc.shutdown(); // need this otherwise runs for ever?!?
            return "\n\nAll done!";
        }
        
        /**
         * Called on the event thread once doInBackground returns or throws; enabling the close
         * button is the normal way to leave the program.
         */
        @Override
        protected void done() 
        {
            gui.btnClose.setEnabled(true);
            gui.chkLaunchRJ.setEnabled(true);
        }
    }
    
    /**
     * Returns the runMode argument - required argument for the jar file to run correctly in update mode on mac computers.
     */
    private int getRunModeArgForMac()  
    {
        // Detects an update launch from inside an installation by the name of the parent of the
        // working directory; any other folder leaves the mode indeterminate.
        int intRunMode = INDETERMINATE_MODE;
        
        try
        {
            try
            {
                File fleWorkingDirectory = new File(System.getProperty("user.dir"));
                File fleParentDirectory = fleWorkingDirectory.getParentFile();
                // The first name must match exactly, the second ignores case; e.g. user.dir
                // ".../Resonance_Journal/Installation_Manager" gives update mode.
                if((fleParentDirectory.getName().equals("Resonance_Journal")) || (fleParentDirectory.getName().toLowerCase().equals("resonance journal for mac")))
                {
                    intRunMode = UPDATE_MODE; 
                    strRJFolder = fleParentDirectory.getAbsolutePath();
                    // Port 1527 is Derby's default network port, the one the server started in
                    // doInBackground listens on.
                    dbCon = ConnectTo.getConnection("jdbc:derby://localhost:1527/" + strRJFolder + File.separator + "Journal_Database");
                    textOutput("\nUpdate Mode for Mac Installation: " + strRJFolder, gui.getStyNormal(), CONSOLE);
                }
                else
                {
                    textOutput("\nStand Alone Install Manager.", gui.getStyNormal(), CONSOLE);
                }
            }
            catch (Exception ex)
            {
                System.err.println("Error at JournalInstaller.setArgsForMac: " + ex);
            }
        }
        finally
        {
            // Returning from finally means the method always yields intRunMode, even if the inner
            // catch missed something.
            return intRunMode;
        }
    }
    
    /**
     * Used when app first runs to retrieve server root info from settings doc - allows server root to be set dynamically.
     */
    private String initializeServerRoot()
    {
        // Builds the settings path from user.dir: "/opt/app" becomes
        // "/opt/app/Installation_Manager/installer-settings.xml", while a directory already ending
        // in Installation_Manager or JournalInstaller is used as it is.
        try
        {
            String strCurrentDir = System.getProperty("user.dir");
            System.out.println("Current Directory: " + strCurrentDir);
            if(!strCurrentDir.endsWith("Installation_Manager") && !strCurrentDir.endsWith("JournalInstaller"))
            {
                strCurrentDir += File.separator + "Installation_Manager";
            }
            Document xmlDoc = new XML_DocumentBuilder().getDocument(strCurrentDir + File.separator + "installer-settings.xml");
            
            Element elmtRoot = xmlDoc.getDocumentElement();
            System.out.println("Update service server: " + elmtRoot.getFirstChild().getFirstChild().getNodeValue());
            // Reads the settings by position, so the file must have no whitespace text nodes
            // between its elements: the first child element's text is the server root.
            return elmtRoot.getFirstChild().getFirstChild().getNodeValue();
        }
        catch (Exception ex)
        {
            strUpdateReport += "Cannot find update service server \n";
            intErrorCount ++;
            // On failure the server root becomes an empty string, and the error is recorded in the
            // report shown at the end.
            return "";
        }
    }
    
    /**
     * Used when app first runs to retrieve installation script info from settings doc.
     */
    private String initializeInstallScript()
    {
        try
        {
            String strCurrentDir = System.getProperty("user.dir");
            System.out.println("Current Directory: " + strCurrentDir);
            if(!strCurrentDir.endsWith("Installation_Manager") && !strCurrentDir.endsWith("JournalInstaller"))
            {
                strCurrentDir += File.separator + "Installation_Manager";
            }
            Document xmlDoc = new XML_DocumentBuilder().getDocument(strCurrentDir + File.separator + "installer-settings.xml");
            
            Element elmtRoot = xmlDoc.getDocumentElement();
            // The second child of the settings root holds the install script; this is positional,
            // like the server root.
            return elmtRoot.getFirstChild().getNextSibling().getFirstChild().getNodeValue();
        }
        catch (Exception ex)
        {
            strUpdateReport += "Cannot find url for install script \n";
            intErrorCount ++;
            return "";
        }
    }
    
    /**
     * Gets the path of the doc that lists update scripts available for download.
     */
    private String getUpdateScriptPath()
    {
        // The same user.dir rule as initializeServerRoot finds the settings file; the last child
        // of its root names the update list.
        try
        {
            System.out.println("getUpdateScriptPath method running ...");
            String strCurrentDir = System.getProperty("user.dir");
            System.out.println("Current Directory: " + strCurrentDir);
            if(!strCurrentDir.endsWith("Installation_Manager") && !strCurrentDir.endsWith("JournalInstaller"))
            {
                strCurrentDir += File.separator + "Installation_Manager";
            }
            System.out.println("Path to installer settings doc: " + strCurrentDir + File.separator + "installer-settings.xml");
            Document xmlDoc = new XML_DocumentBuilder().getDocument(strCurrentDir + File.separator + "installer-settings.xml");

            Element elmtRoot = xmlDoc.getDocumentElement();

            return elmtRoot.getLastChild().getFirstChild().getNodeValue();
        }
        catch (Exception ex)
        {
            strUpdateReport += "Cannot find url for update scrip document: \n";
            intErrorCount ++;
            return "";
        }
        
    }
    
    /**
     * Reads the current version of the program.
     */
    private double getCurrentVersion()
    {
        // Returns -1 when the database folder is missing or the query fails, which doInBackground
        // treats as a version below 2.
        double dblCurrentVersion = -1;
        try
        {
            File fleJournalDatabase = new File(strRJFolder + "/Journal_Database");
            textOutput("\nJournal Database Path: " + strRJFolder + "/Journal_Database", gui.getStySubHeading(), CONSOLE);
            // The empty message only routes control to the catch, so the version stays -1.
            if(!fleJournalDatabase.exists())
            {
                throw new Exception("");
            }
            // dbCon must already be open; a scroll-insensitive result set is needed because
            // first() is called on it.
            Statement stmt = dbCon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.executeUpdate("SET SCHEMA = APP");
            String strLoadJournalVersionSQL = "SELECT JOURNAL_VERSION FROM TBL_JOURNAL_SETTINGS WHERE SETTINGS_ID = 1";
            ResultSet rst = stmt.executeQuery(strLoadJournalVersionSQL);
            // Settings row 1 must exist; with no rows, getDouble throws and the version stays -1.
            rst.first();
            dblCurrentVersion = rst.getDouble("JOURNAL_VERSION");
        }
        catch (Exception ex)
        {
            strUpdateReport += "Unable to determine current version of Resonance Journal: " + ex.getMessage();
            intErrorCount ++;
            System.err.println("Error at JournalInstaller.getCurrentVersion: " + ex);
        }
         return dblCurrentVersion;
    }
    
    /**
     * Returns a 2d array of available updates.
     */
    private String[][] getUpdateScripts()
    {
        // Fetches the update list from SERVER_ROOT_DIR, keeps entries newer than CURRENT_VERSION
        // and returns them in document order; returns null if the list cannot be read or parsed.
        ArrayList<String[]> alUpdates = new ArrayList<String[]>(5);
        String[][] strUpdates =  null;
        try 
        {
            String strUpdateScript = SERVER_ROOT_DIR + "/" + getUpdateScriptPath(); // a URL, joined with a slash on every system
            Document xmlDoc = new XML_DocumentBuilder().getDocument(strUpdateScript);
            Element elmtRoot = xmlDoc.getDocumentElement();
            NodeList ndeUpdates = elmtRoot.getChildNodes();
            for(int i = 0; i <= ndeUpdates.getLength() -1; i++)
            {
                Node ndeUpdate = ndeUpdates.item(i);
                if(ndeUpdate.getNodeType() != Node.ELEMENT_NODE) // whitespace between elements of an indented list
                {
                    continue;
                }
                // All descendant elements in document order: the first must hold the version and
                // the second the script URL.
                NodeList nlFields = ((Element) ndeUpdate).getElementsByTagName("*");
                String strVersion = nlFields.item(0).getFirstChild().getNodeValue();
                String strScriptUrl = nlFields.item(1).getFirstChild().getNodeValue();
                // The versions are compared as numbers: with CURRENT_VERSION 2.1 and listed
                // versions 2.0, 2.2 and 2.3, only 2.2 and 2.3 are kept.
                if(Double.valueOf(strVersion) > CURRENT_VERSION)
                {
                    String[] strUpdateRecord = new String[2];
                    strUpdateRecord[0] = strVersion;
                    strUpdateRecord[1] = strScriptUrl;
                    alUpdates.add(strUpdateRecord);
                }
            }
            strUpdates = new String[alUpdates.size()][2];
            for(int i = 0; i <= alUpdates.size() -1; i++)
            {
                strUpdates[i] = alUpdates.get(i);
            }
        }
        catch (Exception ex)
        {
            strUpdateReport += "Cannot read the list of updates: " + ex + "\n";
            intErrorCount ++;
            System.err.println("Error at JournalInstaller<init>: " + ex);
        }
        finally 
        {
            // Returning from finally hands back null after any exception, which makes the length
            // check in doInBackground throw.
            return strUpdates;
        }
    }
    
    /**
     * Displays GUI element to determine whether user intends to install or update, and returns an appropriate xml script to parse 
     * to MainMethod.  This method is now redundant - replaced by console parameters.
     */
    private String determineRunMode()
    {
        // Maps the dialog choice to a script name and sets intRunMode; "CANCEL" is returned for
        // Cancel and for closing the dialog.
        String strXMLScript = null;
        try
        {
            Object[] obj = new Object[3];
            obj[0] = "New Installation";
            obj[1] = "Update Existing Installation";
            obj[2] = "Cancel";
            int intResponse = JOptionPane.showOptionDialog(null,
                    "Please confirm whether you are installing the Resonance Journal for the first time,\n"
                            + "or whether you are updating an existing installation to the latest version?\n\n", 
                    "Installing or Updating?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, obj, obj[0]);
            // showOptionDialog returns the index of the chosen option, or -1 when the dialog is
            // closed, which falls through to the cancel branch.
            if(intResponse == 0)
            {
                textOutput("\n\nNew Installation ...", gui.getStySubHeading(), CONSOLE);
                intRunMode = NEW_INSTALL_MODE;
                strXMLScript = INSTALL_SCRIPT;
            }
            else if(intResponse == 1)
            {
                textOutput("\n\nUpdating .... ", gui.getStySubHeading(), CONSOLE);
                intRunMode = UPDATE_MODE;
                strXMLScript = "update";
            }
            else
            {
                textOutput("\n\nCancelled!", gui.getStySubHeading(), CONSOLE);
                strXMLScript = "CANCEL";
            }
        } 
        catch (Exception ex)
        {
            System.err.println("Error at JournalInstaller.determineRunMode");
        }
        finally
        {
            return strXMLScript;
        }
    }
    
    /**
     * Prompt user to select working directory
     */    
    private void selectWorkingDirectory()
    {
        // Lets the user choose the folder; for a new install, a chosen folder that already holds a
        // Resonance_Journal directory ends the program.
        try
        {
            String strMessage = null;
        
            setWorkingDirectory("user-input");
            
            if(intRunMode == NEW_INSTALL_MODE)
            {
                File fleWorkingDir = new File(strRJFolder);
                File[] fleChildFiles = fleWorkingDir.listFiles();
                // listFiles returns null if the chosen path is not a readable directory; the
                // resulting exception is caught below.
                for(File fle : fleChildFiles)
                {
                    if(fle.isDirectory() && fle.getName().equals("Resonance_Journal")) // lose hard coding later
                    {
                        strMessage = "To update your Journal to the latest version, \n"
                                        + "please close this window, click on the installer to start  \n"
                                        + "again, and select 'Update existing installation'";
                        // The dialog's answer is ignored: the program exits whichever button is
                        // pressed.
                        JOptionPane.showConfirmDialog(null, strMessage, "Installation Already Exists!", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                        System.exit(0);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            System.err.println("Error at JournalInstaller.determineRunMode");
        }
    }
        
    /**
     * Returns null when the document cannot be built; readUpdateActions records that as an error.
     */
    private Document getXMLDoc(String strPath)
    {
        try
        {
            return new XML_DocumentBuilder().getDocument(strPath);
          }
          catch (Exception ex) 
          {
              System.err.println("Error at UpdateManager.getXMLDoc: " + ex);
          }
          return null;
    }
    
    /**
     * Runs specified actions in xml script
     * @param xmlDoc
     */
    public void readUpdateActions(Document xmlDoc)
    {
        // Runs one script: each child of the root is an action, and each child of an action is an
        // action-type element dispatched by tag name, one after another in document order.
        String strUpdateVersion = null;
        NodeList nlActions = null;
        try
        {
            try
            {
                Element elmtRoot = xmlDoc.getDocumentElement();
                strUpdateVersion = elmtRoot.getAttribute("update-version");
                nlActions = elmtRoot.getChildNodes();
            }
            catch (Exception ex)
            {
                strUpdateReport += "Error reading xml script: " + ex.getMessage();
                intErrorCount++;
            }
            
            textOutput("\n\nREADING ACTIONS:", gui.getStySubHeading(), CONSOLE);
            textOutput("\n----------------\n", gui.getStyNormal(), CONSOLE);
            
            // A null document leaves nlActions null, so this loop throws into the outer catch and
            // no action runs.
            for (int i = 0; i <= nlActions.getLength() - 1; i++) 
            {
                Node ndeAction = nlActions.item(i);
                textOutput("Action " + (i + 1) + "\n", gui.getStyNormal(), CONSOLE);
                NodeList nlActionTypes = ndeAction.getChildNodes();
                for (int iActionTypes = 0; iActionTypes <= nlActionTypes.getLength() - 1; iActionTypes++) 
                {
                    Node ndeActionType = nlActionTypes.item(iActionTypes);

                    textOutput("\tAction Type = " + ndeActionType.getNodeName() + "\n", gui.getStyNormal(), CONSOLE);
                    
                    // Whitespace text nodes are named "#text", so scripts must have no whitespace
                    // between elements or each such node counts as an invalid tag.
                    switch (ndeActionType.getNodeName()) 
                    {
                        case "set-progress":
                        {
                            // Non-numeric text throws NumberFormatException, and a value outside 0
                            // to 100 throws as well; either ends the script in the outer catch.
                            int intProgress = Integer.valueOf(ndeActionType.getFirstChild().getNodeValue());
                            instTask.updateProgress(intProgress);
                            System.out.println("\nProgress = " + intProgress);
                            break;
                        }
                        case "delete":
                        {
                            // TODO ... simplify to make more similar to methods below (including string path value)
                            deleteFile(ndeActionType);
                            break;
                        }
                        case "download":
                        {
                            textOutput("\n\tDownloading - please wait ...   ", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            download(ndeActionType);
                            textOutput("done!   ", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            break;
                        }
                        case "copy":
                        {
                            // The first child of the action is the source and the second the
                            // destination, both resolved against strRJFolder.
                            String strSource = FilePathProcessor.getFilePath(ndeActionType.getFirstChild().getFirstChild().getNodeValue(), strRJFolder);
                            String strDest = FilePathProcessor.getFilePath(ndeActionType.getFirstChild().getNextSibling().getFirstChild().getNodeValue(), strRJFolder);
                            
                            textOutput("\n\t\tSource: " + strSource + "\n\t\tDest: " + strDest, gui.getStyNormal(), CONSOLE);
                            copy(strSource, strDest);
                            break;
                        }
                        case "runSQL":
                        {
                            textOutput("\n\tUpdating journal database ...   ", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            runSQL(ndeActionType);
                            textOutput("done!", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            break;
                        }
                        case "unzip":
                        {
                            textOutput("\n\tUnzipping files - please wait ...   ", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            processUnzip(ndeActionType); // will call textOutput method from within method ... 
                            textOutput("done!", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            break;
                        }
                        case "set-server-root":
                        {
                            setServerRoot(ndeActionType);
                            break;
                        }
                        case "set-working-directory":
                        {                        
                            setWorkingDirectory(ndeActionType.getFirstChild().getNodeValue());
                            break;
                        }
                        case "create-shortcut":
                        {
                            textOutput("\n\tCreating shortcut  ...   ", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            createShortcut(ndeActionType);
                            textOutput("done!", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            break;
                        }
                        case "create-folder":
                        {
                            createFolder(ndeActionType);
                            break;
                        }
                        case "runExternalApp":
                        {
                            textOutput("\n\tRunning external app ...  ", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            runExternalApp(ndeActionType);
                            textOutput("done!", gui.getStyNormal(), DISPLAY_AND_CONSOLE);
                            break;
                        }
                        case "rename":
                        {
                            String strPath = FilePathProcessor.getFilePath(ndeActionType.getFirstChild().getFirstChild().getNodeValue(), strRJFolder);
                            // The first child gives the path to rename and the last child the new
                            // bare name, which stays in the same parent folder.
                            String strNewName = ndeActionType.getLastChild().getFirstChild().getNodeValue();
                            rename(strPath, strNewName);
                            textOutput("RENAMING: \n\t" + strPath + "\nTO: \n\t" + strNewName, gui.getStyNormal(), CONSOLE);
                            break;
                        }
                        case "testing":
                        {
                            // The modal dialog blocks the script until it is dismissed.
                            JOptionPane.showMessageDialog(gui,ndeActionType.getFirstChild().getNodeValue(), "Testing", JOptionPane.INFORMATION_MESSAGE);
                            break;
                        }
                        default:
                        {
                            // An unknown tag is counted as an error, but the remaining action
                            // types still run.
                            strUpdateReport += "\nreadUpdateActions: " + ndeActionType.getNodeName() + "- Invalid xml tag\n";
                            intErrorCount ++;
                            System.err.println("Invalid xml tag");
                        }
                    }
                }
                textOutput("\n----------------\n", gui.getStyNormal(), CONSOLE);
            }
        }
        catch (Exception ex)
        {
            strUpdateReport +=  "Error reading update actions: " + ex.getMessage();
            intErrorCount++;
            System.err.println("Error at readUpdate: " + ex);
        }
        // The scroll to the bottom is queued on the event thread so it runs after the text added
        // above has been laid out.
        SwingUtilities.invokeLater(new Runnable() 
        {
            @Override
            public void run() 
            {
                gui.getJsc().getVerticalScrollBar().setValue(gui.getJsc().getVerticalScrollBar().getMaximum());
            }
        });
         
    }

    /**
     * Outputs passed string to visual display and console.
     * @param str = text to be output
     * @param sty = style to be applied in the case of visual display
     * @param intOutputTarget = determines whether just to output to console, or to both console and display
     */
    public void textOutput(String str, Style sty, int intOutputTarget)
    {
        // Every message is printed to standard output; DISPLAY_AND_CONSOLE also appends it to the
        // document and falls through to that print.
        try
        {
            switch(intOutputTarget)
            {
                case CONSOLE:
                {
                    break;
                }
                case DISPLAY_AND_CONSOLE:
                {
                    doc.insertString(doc.getLength(), str, sty);
                    gui.getJsc().getVerticalScrollBar().setValue(gui.getJsc().getVerticalScrollBar().getMaximum());
                }
            }
            System.out.println(str);
        } 
        catch (Exception ex)
        {
            System.out.println("Error at JournalInstaller.textOutput: " + ex);
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="RUNNABLES">
    /**
     * Creates folder at path specified in xml script.
     * @param ndeActionType
     */
    private boolean createFolder(Node ndeActionType)
    {
        // Returns false and records an error if the path already exists; mkdirs also creates any
        // missing parent folders.
        boolean blnSuccess = true;
        try
        {
            File fleFolder = new File(FilePathProcessor.getFilePath(ndeActionType.getFirstChild().getNodeValue(), strRJFolder));
            if(fleFolder.exists())
            {
                throw new Exception ("Error create new folder: folder with the same name already exists!");
            }
            fleFolder.mkdirs();
        } 
        catch (Exception ex)
        {
            blnSuccess = false;
            strUpdateReport += "Error creating new folder: " + ex.getMessage();
            intErrorCount++;

            System.err.println("Error at JournalInstaller.createFolder: " + ex);
        }
        finally
        {
            return blnSuccess;
        }
    }
    
    /**
     * Runs external app
     * @param nde
     */
    private void runExternalApp(Node nde)
    {
        // Resolves the app path for this OS, gathers the parameter and wait children, then runs
        // the app now or defers it to after the installer closes.
        String strFilePath = "";// --- get file path for os using doc supplied
        String strParameters = "";
        int intWait = WAIT;   // 0 = wait for process to end before moving on, 1 = continue immediately, 2 = run after installer closes.
        
        try
        {
            String strFilePathForPlatform = getPathForPlatform(nde);
            // An empty path or the literal "null" means the app is not launched on this platform,
            // and no error is recorded.
            if(strFilePathForPlatform.isEmpty() || strFilePathForPlatform.toLowerCase().equals("null"))
            {
                textOutput("\t\tCancel app launch for this platform.", gui.getStyNormal(), CONSOLE);
            }
            else
            {
                strFilePath = FilePathProcessor.getFilePath(strFilePathForPlatform, strRJFolder);
                if (System.getProperty("os.name").toLowerCase().startsWith("mac") && FilePathProcessor.containsSpace(strFilePath)) 
                {
                    throw new PathSpaceException ("External  app could not launch because of space in file path.\n"
                                                            + "Please make a note of this error message, and contact the helpdesk.", 
                                                            strFilePath, this);
                }

                textOutput("\n\t\tRunning: " + strFilePath, gui.getStyNormal(), CONSOLE);
                NodeList nlParameters = nde.getChildNodes(); // note - must be getChildNodes as getFirstChild may return whitespace.
                for(int i = 0; i <= nlParameters.getLength() -1; i++)
                {
                    if(nlParameters.item(i).getNodeName().equals("parameter"))
                    {
                        // Each parameter is added with a leading space: parameters "-a" and "b"
                        // give " -a b", which runIt appends to the path.
                        strParameters += " " + nlParameters.item(i).getFirstChild().getNodeValue();
                    }
                    else if(nlParameters.item(i).getNodeName().equals("wait"))
                    {
                        // Any other wait text keeps the default WAIT.
                        switch(nlParameters.item(i).getFirstChild().getNodeValue())
                        {
                            case "true":
                            {
                                intWait = WAIT;
                                break;
                            }
                            case "false":
                            {
                                intWait = CONTINUE_DONT_WAIT;
                                break;
                            }
                            case "doLater":
                            {
                                intWait = DO_LATER;
                                break;
                            }
                        }
                    }
                }
                
                // Only one deferred launch is stored, so a later doLater action replaces an
                // earlier one.
                if(intWait == DO_LATER)
                {
                    blnDoLater = true;
                    strDoLaterArgs[0] = strFilePath;
                    strDoLaterArgs[1] = strParameters;
                    strUpdateReport += "\n\nNB: - An External program will launch after the installer closes.";

                }
                else if(!runIt(strFilePath, strParameters, intWait))
                {
                    throw new Exception("running the external app was unsuccessful.");
                }
            }
        }
        catch (Exception ex)
        {
            strUpdateReport += "\nError running external app: " + ex.getMessage();
            intErrorCount++;

            System.err.println("Error at JournalInstaller.runExternalApp: " + ex);
        }
    }
    
    /**
     * Return file path specific to OS
     * @param ndeFilePath    node of the external app action
     */
    private String getPathForPlatform(Node ndeFilePath)
    {
        // The first child of the action holds one element per platform; the result is "" for other
        // systems or when nothing matches.
        String strFilePath = "";
        try
        {
            String strOS = System.getProperty("os.name").toLowerCase();
            NodeList nlFilePathPlatforms = ndeFilePath.getFirstChild().getChildNodes();
            for(int i = 0; i <= nlFilePathPlatforms.getLength() -1; i++)
            {
                Node ndePlatform = nlFilePathPlatforms.item(i);

                // On Windows the first "win" entry wins because of the break; on a mac the loop
                // runs on, so the last "mac" entry wins.
                if(strOS.startsWith("win")) 
                {
                    if(ndePlatform.getNodeName().toLowerCase().equals("win"))
                    {
                        strFilePath = ndePlatform.getFirstChild().getNodeValue();
                        break;
                    }
                }
                else if(strOS.startsWith("mac"))
                {
                    if(ndePlatform.getNodeName().toLowerCase().equals("mac"))
                    {
                        strFilePath = ndePlatform.getFirstChild().getNodeValue();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            System.err.println("Error at JournalInstaller.getPathForPlatform: " + ex);
        }
        finally
        {
            return strFilePath;
        }
    }
    
    /**
     * Executes a command
     * @param strFilePath
     */
    private boolean runIt(String strFilePath, String strParameters, int intWait) 
    {
        // Returns false only when starting the process or reading its output throws; the app's
        // exit code is never checked.
        boolean blnSuccess = true;

        try
        {
            Runtime r = Runtime.getRuntime();
            // The path and parameters form one command string that exec splits on whitespace.
            Process proc = r.exec(strFilePath + strParameters);
            BufferedReader brInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String strLine;

            // when not waiting, the output isn't read: readLine would block until the app prints or ends
            while (intWait != CONTINUE_DONT_WAIT && ( strLine = brInput.readLine()) != null) 
            {
                textOutput("\n\t\t" + strLine, gui.getStyNormal(), CONSOLE);
            }
            brInput.close();
            textOutput("\n\t\t\tDONE\n", gui.getStyNormal(), CONSOLE);
        }
        catch (Exception ex)
        {
            blnSuccess = false;
        } 
        finally
        {
            return blnSuccess;
        }
        
    }
    
    /**
     * The .bat file is named after the target: target "C:\RJ\app.exe" gives "app.exe.bat" on the
     * desktop, containing "cd C:\RJ" and then "app.exe".
     */
    private void createBatchFileShortcut(Node ndeActionType)
    {
        File fleTarget = new File(FilePathProcessor.getFilePath(ndeActionType.getFirstChild().getFirstChild().getNodeValue(), strRJFolder));
        File fleFrom = new File(strDesktop + File.separator + fleTarget.getName() + ".bat");
        
        try
        {
            fleFrom.createNewFile();
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fleFrom)), true);
            pw.println("cd " + fleTarget.getParent());
            pw.println(fleTarget.getName());
            pw.close();
        }
        catch (Exception ex)
        {
            strUpdateReport +=  "Create batch file Shortcut: " + ex.getMessage() + "\n";
            intErrorCount ++;
            System.err.println("Error at JournalInstaller.createBatchFileShortcut: " + ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Creates shortcut on desktop
     * @param ndeActionType
     */
    private void createShortcut(Node ndeActionType)
    {
        // Reads the target path (first child) and the start-menu flag (second child) before the
        // try block, so a malformed node throws straight out of this method.
        boolean blnStartMenu = false;
        String strTarget = FilePathProcessor.getFilePath(ndeActionType.getFirstChild().getFirstChild().getNodeValue(), strRJFolder);
        
        String strStartMenu = ndeActionType.getFirstChild().getNextSibling().getFirstChild().getNodeValue();
        
        try 
        {
            // Boolean.valueOf alone would turn any other text into false, so other values are
            // rejected explicitly.
            if(strStartMenu.equalsIgnoreCase("true") || strStartMenu.equalsIgnoreCase("false"))
            {
                blnStartMenu = Boolean.valueOf(strStartMenu);
            }
            else
            {
                 throw new Exception("Invalid value for start-menu parameter.");
            }
            
            // With target "/rj/app" and folder "/rj", and the flag true, this gives the string
            // "/rj/app"  "/rj" true  passed to ShortCutCreater.exe.
            String strParameters = " \"" + strTarget + "\"  \"" + strRJFolder + "\" " + String.valueOf(blnStartMenu);
            if (System.getProperty("os.name").toLowerCase().startsWith("win")) 
            {
                runIt("ShortCutCreater.exe", strParameters, WAIT);
            }
            else if (System.getProperty("os.name").toLowerCase().startsWith("mac")) 
            {
                // TODO: Create shortcut for mac.
                strUpdateReport += "\nShortcut for macs: please create shortcut to Resonance Journal manually\nSorry for the inconvenience.";
            }
        }
        catch (Exception ex)
        {
            strUpdateReport += "Create Shortcut: " + ex.getMessage() + "\n";
            intErrorCount ++;
            System.err.println("Error at JournalInstaller.createShortcut: " + ex);
            ex.printStackTrace();
        }
    }
        
    /**
     * Copies file / directory at source path to destination path.  Returns true if successful.
     * @return success = true if successfully created.
     */
    private boolean copy(String strSource, String strDest)
    {
        // Copies recursively: the destination is cleared first, Files.copy of a directory creates
        // only an empty directory, and the children are copied by the recursive calls.
        boolean blnCopied = false;
        try
        {            
            File fleSource = new File(strSource);
            File fleDest = new File(strDest);
            
            // Files.copy without options throws FileAlreadyExistsException, so an existing
            // destination is deleted first, with its contents if it is a folder.
            if(fleDest.exists())
            {
                if(fleDest.isDirectory())
                {
                    deleteFileList(fleDest.listFiles());
                }
                fleDest.delete();
            }
                        
            // Creates the destination's missing parent folders; a destination with no parent makes
            // getParent null and the copy fails into the catch.
            new File(fleDest.getParent()).mkdirs();
            Files.copy(fleSource.toPath(), fleDest.toPath());
            
            if(fleSource.isDirectory())
            {
                File[] fle = fleSource.listFiles();
                for(int i = 0; i <= fle.length -1; i++)
                {
                    copy(fle[i].getAbsolutePath(), fleDest.getAbsolutePath() + "/" + fle[i].getName());
                }
            }
            
            blnCopied = true;
        } 
        catch (Exception ex)
        {
            strUpdateReport +=  "\nError copying file: " + strSource + ": " + ex;
            intErrorCount ++;
            System.err.println("Error at JournalInstaller.copy: " + ex);
        }
        finally
        {
            return blnCopied;
        }
    }
        
    /**
     * Sets the server path of the files being downloaded
     */
    private void setServerRoot(Node ndeActionType)
    {
        // Stores the text of the action as the base for later download sources; a missing child is
        // only printed, not counted as an error.
        try
        {
            strServerFiles = ndeActionType.getFirstChild().getNodeValue();
            textOutput("\tServer: " + strServerFiles, gui.getStyNormal(), CONSOLE);
        } 
        catch (Exception ex)
        {
            System.err.println("Error at JournalInstaller.setServerRoot: " + ex);
        }
    }
    
    /** 
     * Sets the filepath to installing folder.
     */
    private void setWorkingDirectory(String strJournalFolder)
    {
        // Sets strRJFolder from a chooser or from a path relative to the current folder, renames a
        // spaced mac folder, and opens dbCon if a database is present.
        File fle = null;
        try
        {
            if(strJournalFolder.equalsIgnoreCase("user-input")) // 1. end user enters journal folder here:
            {
                // The chooser must run on the event thread, and invokeAndWait blocks this worker
                // thread until the user has chosen.
                EventQueue.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        File fle = null;
                        File fleCDrive = new File("c:/");
                        JFileChooser fc = new JFileChooser(fleCDrive);
                        fc.setDialogTitle("Please select your installation of the Resonance Journal to be updated:");
                        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);       

                        int intResult = fc.showOpenDialog(gui);        

                        if (intResult == JFileChooser.APPROVE_OPTION) 
                        {
                            fle = fc.getSelectedFile();
                        }
                        else if (intResult == JFileChooser.CANCEL_OPTION)
                        {
                            // Cancel ends the program; if the chooser closes with an error, fle
                            // stays null, and the exception is wrapped by invokeAndWait and caught
                            // below.
                            System.exit(0);
                        }

                        strRJFolder = fle.getPath();
                        fle = new File(strRJFolder);
                    }
                });
            }
            else
            {
                // Resolved against the previous strRJFolder, so chained set-working-directory
                // actions build on one another.
                strRJFolder = FilePathProcessor.getFilePath(strJournalFolder, strRJFolder);
            }            
            
            // mac installations may be in a folder whose name contains spaces - rename it:
            if(strRJFolder.endsWith("Resonance Journal for Mac"))
            {
                // rename returns the new path on success and the old one otherwise, so strRJFolder
                // always names an existing folder.
                strRJFolder = rename(strRJFolder, "Resonance_Journal");
            }
            
            File fleJournalDatabase = new File(strRJFolder + "/Journal_Database");
            
            if(fleJournalDatabase.exists())
            {
               // This URL gives no port, so the Derby client uses its default 1527, the same
               // server as the explicit URL in getRunModeArgForMac.
               dbCon = createDBConnection("jdbc:derby://localhost/" + strRJFolder + "/Journal_Database");
            }
            else
            {
                System.out.println("Unable to connect to database!");
            }
        } 
        catch (Exception ex)
        {
            System.err.println("Error at JournalInstaller.setWorkingDirectory: " + ex);
        }
        
    }
    
    /**
     * Renames within the same parent folder and returns the new absolute path, or the unchanged
     * input path if the file is missing or renameTo fails.
     */
    public String rename(String strFileToRename, String strNewName)
    {
        boolean blnHasWorked = false;
        String strNewNamePath = strFileToRename;
        try
        {   
            // File (or directory) with old name
            File fleOldName = new File(strFileToRename); 

            // File (or directory) with new name
            File fleNewFile = new File(fleOldName.getParent() + File.separator + strNewName);

            // Rename file (or directory)
            if(fleOldName.exists())
            {
                blnHasWorked = fleOldName.renameTo(fleNewFile);
            }
            
            if(blnHasWorked)
            {
                strNewNamePath = fleNewFile.getAbsolutePath();
            }
            System.out.println("File rename has worked: " + blnHasWorked);
        }
        catch (Exception ex)
        {
            System.out.println("Error at TestRename.TestRename: " + ex);
        }
        finally
        {
            return strNewNamePath;
        }
    }
    /**
     * Deletes file specified in xml script.
     * @param nde
     */
    private boolean delete(Node nde)
    {
        // The name is appended to strRJFolder directly, so it must bring its own leading
        // separator: "/log.txt" with folder "/rj" gives "/rj/log.txt".
        boolean blnSuccess = false;
        String strFileName = nde.getFirstChild().getNodeValue();
        File f = null ;
        
        try
        {
            System.out.println("\t\tFile to delete = " + strFileName);
            f = new File(strRJFolder + strFileName);

            if (!f.exists()) 
            {
                throw new Exception( "\t\t\t" + "File - " + f.getAbsolutePath() + " -  not found");
            }
            if( ! f.delete() )
            {
                throw new Exception( "\t\t\t" + "File - " + f.getAbsolutePath() + " - could not be deleted");
            }
            else
            {
                System.out.println("\t\t\tFile deleted");
            }
            blnSuccess = true;
        } 
        catch (Exception ex)
        {
            strUpdateReport +=  "Delete: " + ex.getMessage() + "\n";
            intErrorCount ++;
        }
        finally
        {
            return blnSuccess;
        }
    }
    
    /**
     * Deletes the file or folder at the resolved path; a path that does not exist is skipped
     * without error, and a failed delete is only printed.
     */
    public void deleteFile(Node ndeFile)
    {
        String strFileName = null;
        File fle = null;
        try
        {
            fle = new File(FilePathProcessor.getFilePath(ndeFile.getFirstChild().getNodeValue(), strRJFolder));
            if(fle.exists())
            {
                strFileName = fle.getAbsolutePath();

                if (fle.isDirectory())
                {
                    gui.getJsc().getVerticalScrollBar().setValue(gui.getJsc().getVerticalScrollBar().getMaximum());
                    
                    textOutput("\tDeleting: " + fle.getAbsolutePath() + ": ", gui.getStyNormal(), CONSOLE);

                    // File.delete cannot remove a folder that still has contents, so everything
                    // inside is deleted first.
                    deleteFileList(fle.listFiles());                

                    boolean blnSuccess = fle.delete();
                    if (blnSuccess) 
                    {
                        textOutput("\n\tSuccess", gui.getStyNormal(), CONSOLE);
                        System.out.print("Success\n");
                    }
                    else 
                    {
                        // Deletion failed
                        System.out.print("\nFAILED!\n");
                        textOutput("\n\tFAILED!", gui.styNormal, CONSOLE);
                    }
                }
                else
                {
                    textOutput("\tDelete file: " + strFileName, gui.getStyNormal(), CONSOLE);
                    boolean blnSuccess = fle.delete();
                    if(blnSuccess)
                    {
                        textOutput("\n\tSuccess", gui.getStyNormal(), CONSOLE);
                    }
                    else
                    {
                        textOutput("\n\tFAILED!", gui.styNormal, CONSOLE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            strUpdateReport +=  "\nError deleting file: " + fle.getAbsolutePath() + ": " + ex;
            intErrorCount++;
            ex.printStackTrace();
        }
    }
    
    /**
     * Deletes the entries depth first so that each folder is empty before its own delete; an
     * exception stops the rest of this list.
     */
    private void deleteFileList(File[] files)
    {
        String strFile = "";
        try
        {
            for(File fle : files)
            {
                if(fle.exists())
                {
                    strFile = fle.getAbsolutePath();
                    if(fle.isDirectory())
                    {
                        deleteFileList(fle.listFiles());
                    }
                    textOutput("\n\t\tDeleting: " + fle.getAbsolutePath() + ": ", gui.getStyNormal(), CONSOLE);
                    boolean blnDeleted = fle.delete();
                    if(blnDeleted)
                    {
                        textOutput("Success", gui.getStyNormal(), CONSOLE);
                    }
                    else
                    {
                        textOutput("FAILED", gui.getStyNormal(), CONSOLE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            strUpdateReport +=  "\nError deleting file: " + strFile + ": " + ex;
            intErrorCount++;
            ex.printStackTrace();
        }
    }
    
    /** 
     * Downloads file from the source given in the node to its destination
     */
    private boolean download(Node nde)
    {
        // The first child gives the source, resolved against strServerFiles, and the second the
        // destination file, resolved against strRJFolder.
        boolean blnSuccess = false;
        String strSource = "";
        String strDest = "";
        try
        {
            NodeList nl = nde.getChildNodes();
            strSource = FilePathProcessor.getUrl(nl.item(0).getFirstChild().getNodeValue(), strServerFiles);
            strDest = FilePathProcessor.getFilePath(nl.item(1).getFirstChild().getNodeValue(), strRJFolder);
            
            System.out.println("\t\tSource = " + strSource + "\n\t\tDestination = " + strDest);

            textOutput("\tSource: " + strSource + "\n\tDestination Folder: " + strDest + "\n\tDownloading ...", gui.getStyNormal(), CONSOLE);
            downloadFileFromWeb(strSource, strDest);
            textOutput("\tDone.", gui.getStyNormal(), CONSOLE);
        }
        catch (Exception ex)
        {
            strUpdateReport += "Download: " + ex.getMessage() + "\n";
            intErrorCount ++;
            System.err.println("Error at download: " + ex);
        }
        finally
        {
            return blnSuccess;
        }
    }
    
    /**
     * Runs sql script
     * @param nde
     */
    private boolean runSQL(Node nde)
    {
        boolean blnSuccess = false;
        String strSQLStatement = "";
        try
        {
            strSQLStatement = nde.getFirstChild().getNodeValue();
            System.out.println("\t\tSQL Statement = " + strSQLStatement);
            if(dbCon == null)
            {
                dbCon = createDBConnection("jdbc:derby://localhost/" + strRJFolder + "/Journal_Database");
            }
            Statement stmt = dbCon.createStatement();
            stmt.executeUpdate("SET SCHEMA = APP");
            stmt.executeUpdate(nde.getFirstChild().getNodeValue());
            blnSuccess = true;
        } 
        catch (Exception ex)
        {
            intErrorCount++;
            strUpdateReport +=  "Error at runSQL: " + ex;
            System.err.println("Error at runSQL: " + ex);
        }
        finally
        {
            return blnSuccess;
        }
        
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="CALLED BY RUNNABLES">
    
    /** 
     * Downloads file from strSource, i.e. from web, to strDest
     */
    public File downloadFileFromWeb(String strSource, String strDest)
    {
        // Creates the missing parent folders, then streams the URL's content into the destination
        // file, replacing any existing content.
        File fle = null;
        
        File fleDest = new File (strDest);
        File fleDestParent = new File(fleDest.getParent());
        
        FileOutputStream fosDest = null;
        ReadableByteChannel rbc = null;
        
        try
        {
            if(!fleDestParent.exists())
            {
                fleDestParent.mkdirs();
            }
            
            URL urlSource = new URL(strSource);
            rbc = Channels.newChannel(urlSource.openStream());
            fosDest = new FileOutputStream(strDest);
            // Asks for up to Long.MAX_VALUE bytes from position 0, so the whole stream is meant to
            // go into the file.
            fosDest.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        } 
        catch (Exception ex)
        {
            strUpdateReport += "Error downloading: " + ex.getMessage();
            intErrorCount ++;
             ex.printStackTrace();
        }
        finally
        {
            // Each close has its own try so that a failure closing the channel still lets the file
            // stream close.
            try
            {
                if(rbc != null)
                {
                    rbc.close();
                }
            }
            catch (Exception ex) 
            {
                 
            }
            try
            {
                if(fosDest != null)
                {
                    fosDest.close();
                }
            }
            catch (Exception ex) 
            {
                 
            }
            return fle;
        }
        
    }
    

    /**
     * Creates connection to database, with credentials if start-up.xml marks it as password protected.
     */
     private Connection createDBConnection(String strPath)
     {
         // Returns null if the connection or the start-up.xml read fails; callers that use the
         // result then fail in their own catch blocks.
         boolean blnPasswordProtected = false;
         Connection con = null;
         try
         {   
            String strStartFilePath = strRJFolder + "/start-up.xml";
            if((new File(strStartFilePath)).exists())
            {
                Document doc = getXMLDoc(strRJFolder + "/start-up.xml");
                Element elmtRoot = doc.getDocumentElement();
                Node ndlPasswordSet = elmtRoot.getFirstChild();
                // Boolean.valueOf gives true only for "true" in any case, so any other text
                // connects without credentials.
                blnPasswordProtected = Boolean.valueOf(ndlPasswordSet.getFirstChild().getNodeValue());
            }
            if(blnPasswordProtected)
            {
                con = ConnectTo.getConnection(strPath, "admin", "DB_PASSWORD_PLACEHOLDER");
            }
            else
            {
                con = ConnectTo.getConnection(strPath);
            }
         } 
         catch (Exception ex)
         {
             System.err.println("Error at JournalInstaller.getDBConnection: " + ex);
         }
         finally {
             return con;
         }
    }
     
    /**
     * The first child is the zip path and the second the output folder, both resolved against
     * strRJFolder; a false result from unzip is recorded as an error.
     */
    private void processUnzip(Node nde)
    {
        try
        {
            textOutput("\tUnzipping ... ", gui.getStyNormal(), CONSOLE);
            FileUnzip fuz = new FileUnzip();
            String strZipFile = FilePathProcessor.getFilePath(nde.getFirstChild().getFirstChild().getNodeValue(), strRJFolder);
            String strUnzipOutputFolder = FilePathProcessor.getFilePath(nde.getFirstChild().getNextSibling().getFirstChild().getNodeValue(), strRJFolder);
            boolean blnUnzipped = fuz.unzip(strZipFile, strUnzipOutputFolder, this);

            if(!blnUnzipped)
            {
                textOutput("\tFailed! ", gui.getStyNormal(), CONSOLE);
                throw new Exception("File unzip failed!");
            }
            textOutput("\t\n\nDone ", gui.getStyNormal(), CONSOLE);
        }
        catch (Exception ex)
        {
            strUpdateReport += "Error unzipping: " + ex.getMessage();
            intErrorCount ++;
            System.err.println("Error at JournalInstaller.processUnzip: " + ex);
        }
    }
    // </editor-fold>
    
    public static void main(String[] strArgs) throws InterruptedException, InvocationTargetException
    {
        
        // Argument "0" selects a new install; "1" also needs the folder path and the version as
        // the second and third arguments; anything else leaves the mode indeterminate.
        int intMode = INDETERMINATE_MODE;
        String strRJFolderPath = null;
        double dblCurrentVersion = -1;
 
        if(strArgs.length >= 1)
        {
            if(strArgs[0].equals("0"))
            {
                intMode = NEW_INSTALL_MODE;
            }
            else if(strArgs[0].equals("1"))
            {
                // strArgs[1] = journal folder path
                // strArgs[2] = current version, e.g. 2.0
                
                intMode = UPDATE_MODE;
                // Double.valueOf throws NumberFormatException for non-numeric text, which ends
                // main before any window appears.
                dblCurrentVersion = Double.valueOf(strArgs[2]);
                strRJFolderPath = strArgs[1];
            }
        }
        // The constructor starts the background task, so main returns at once while the work goes
        // on.
        new Installation_Manager(intMode, strRJFolderPath, dblCurrentVersion); 
    }
    
   
    /**
     * SwingWorker sends progress changes to this listener on the event thread, with values from 0
     * to 100, which go straight to the bar.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if(evt.getPropertyName().equals("progress"))
            gui.pBar.setValue((Integer) evt.getNewValue());
    }
    
    /**
     * Creating this exception shows the error dialog and records the error at once; the catch that
     * receives it records it a second time.
     */
    public class PathSpaceException extends Exception
    {
        public PathSpaceException(String strMessage, String strWrkDir, Installation_Manager jInst)
        {
            JOptionPane.showMessageDialog(null, "File Path: " + strWrkDir + "\n\n"
                                                     + strMessage, "File Path Error", JOptionPane.ERROR_MESSAGE);
            strUpdateReport +=  "File Path Error - " + strWrkDir + "\n" + strMessage;
            intErrorCount ++;
        }
    }
}
