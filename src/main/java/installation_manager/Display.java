/*
 * Builds and shows the installer's main window: a read-only styled text pane in a scroll pane, a 0
 * to 100 progress bar, and a row holding a Close button and a launch checkbox, stacked in a
 * three-row grid. The Installation_Manager passed in is registered as the progress bar's
 * property-change listener and the Close button's action listener, so it is told of bar property
 * changes and button clicks. Named text styles are added to the pane's document once, during
 * construction. Other code reaches the pane, document, scroll pane and styles through the getters
 * to write formatted output.
 */
package installation_manager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class Display extends JFrame {

	// Properties
	public JTextPane txpDisplay;
	/**
	 * Styles built by initializeStyles and registered by name in sDoc; each stays null if that
	 * method fails before reaching it.
	 */
	Style styDefault;
	Style styNormal;
	Style styTitle;
	Style styMainHeading;
	Style stySubHeading;
	Style styBoldText;
	Style styErrorText;
	/**
	 * The text pane's document, captured after the content type is set; styles are added to it and
	 * callers insert text into it.
	 */
	StyledDocument sDoc;
	JScrollPane jsc;
	JProgressBar pBar;
	Installation_Manager instMan;
	JButton btnClose;
	JCheckBox chkLaunchRJ;

	public Display(Installation_Manager instManIn) {
		// Create window
		super("Journal Installation Manager");
		this.instMan = instManIn;

		// Logs the constructing thread's name and whether it is the Swing event dispatch thread.
		System.out.println("**** " + Thread.currentThread().getName() + " ("
				+ SwingUtilities.isEventDispatchThread()
				+ "): Display constructor ****");
		// Any exception during setup is caught and printed, so construction never throws; because
		// setVisible comes last, a failure leaves the frame hidden.
		try {
			// Window icon and frame setup
			ImageIcon icon = new ImageIcon("install.jpg");
			this.setIconImage(icon.getImage());
			this.setSize(700, 780);
			this.setLocationRelativeTo(null);
			// Closing the window ends the whole JVM, not just this frame.
			this.setDefaultCloseOperation(EXIT_ON_CLOSE);
			GridBagLayout gb = new GridBagLayout();
			// One constraints object is reused for all three rows; GridBagLayout copies the
			// constraints on each add, so later changes do not affect components already added.
			GridBagConstraints gc = new GridBagConstraints();
			this.setLayout(gb);
			gc.gridx = 0;
			gc.gridy = 0;
			// Row 0 holds the text pane, with 10 px side margins and 20 px below.
			gc.insets = new Insets(0, 10, 20, 10);
			txpDisplay = new JTextPane();
			txpDisplay.setEditable(false);
			// The content type must be set before getStyledDocument, because setting it installs a
			// new document; sDoc then refers to the document actually shown.
			txpDisplay.setContentType("text/html");
			txpDisplay.setPreferredSize(new Dimension(650, 580));
			sDoc = txpDisplay.getStyledDocument();
			// Must run after sDoc is assigned, since every style is added to that document.
			this.initializeStyles();
			jsc = new JScrollPane(txpDisplay,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			this.add(jsc, gc);
			gc.gridx = 0;
			gc.gridy = 1;
			gc.insets = new Insets(0, 0, 20, 0);
			// Range 0 to 100 with the string painted, so the bar shows its value as a percentage.
			pBar = new JProgressBar(0, 100);
			pBar.setValue(0);
			pBar.setPreferredSize(new Dimension(650, 30));
			pBar.setStringPainted(true);
			// instMan is notified of the bar's bound property changes.
			pBar.addPropertyChangeListener(instMan);
			this.add(pBar, gc);
			gc.gridx = 0;
			gc.gridy = 2;
			// The anchor is set only before the third row, so just the button panel sits at the
			// right edge while the first two rows stay centred.
			gc.anchor = GridBagConstraints.EAST;
			JPanel panClose = new JPanel();
			btnClose = new JButton("Close");
			btnClose.setPreferredSize(new Dimension(150, 28));
			// Starts disabled; once enabled, its clicks go to instMan.
			btnClose.setEnabled(false);
			btnClose.addActionListener(instMan);
			panClose.add(btnClose);
			chkLaunchRJ = new JCheckBox("Launch journal after closing");
			chkLaunchRJ.setSelected(true);
			// Make inactive until install finished
			chkLaunchRJ.setEnabled(false);
			panClose.add(chkLaunchRJ);
			// Add panel to frame
			this.add(panClose, gc);

			this.setVisible(true);
		} catch (Exception ex) {
			System.err.println("Error at Display.Display: " + ex);
		}
	}

	/**
	 * Returns a new text pane, or null if construction throws; the return in finally supplies the
	 * result in both cases.
	 */
	private JTextPane createJTP() {
		JTextPane jtp = null;
		try {
			jtp = new JTextPane();
		} catch (Exception ex) {
			System.out.println("Error at Display.createJTP");
		} finally {
			return jtp;
		}
	}

	public Display getDisplay() {
		return this;
	}

	public JTextPane getTextPane() {
		return txpDisplay;
	}

	public StyledDocument getStyledDocument() {
		return sDoc;
	}

	/**
	 * Adds the named styles to sDoc. Title and headings are bold SansSerif at 24, 16 and 14 pt,
	 * with the title and main heading centred and the sub-heading left-aligned. Normal text is 11
	 * pt Monospaced and justified. Any failure is caught and printed, and styles not yet created
	 * stay null.
	 */
	public void initializeStyles() {
		try {
			// Create main styles for document
			styDefault = StyleContext.getDefaultStyleContext().getStyle(
					StyleContext.DEFAULT_STYLE);
			styNormal = sDoc.addStyle("normal", styDefault);
			StyleConstants.setFontFamily(styNormal, "Monospaced");
			StyleConstants.setFontSize(styNormal, 11);
			StyleConstants.setAlignment(styNormal, StyleConstants.ALIGN_JUSTIFIED);
			StyleConstants.setBold(styNormal, false);
			styTitle = sDoc.addStyle("title", styDefault);
			StyleConstants.setFontFamily(styTitle, "SansSerif");
			StyleConstants.setFontSize(styTitle, 24);
			StyleConstants.setAlignment(styTitle, StyleConstants.ALIGN_CENTER);
			StyleConstants.setBold(styTitle, true);
			styMainHeading = sDoc.addStyle("main-heading", styDefault);
			StyleConstants.setFontFamily(styMainHeading, "SansSerif");
			StyleConstants.setFontSize(styMainHeading, 16);
			StyleConstants.setAlignment(styMainHeading, StyleConstants.ALIGN_CENTER);
			StyleConstants.setBold(styMainHeading, true);
			stySubHeading = sDoc.addStyle("sub-heading", styDefault);
			StyleConstants.setFontFamily(stySubHeading, "SansSerif");
			StyleConstants.setFontSize(stySubHeading, 14);
			StyleConstants.setAlignment(stySubHeading, StyleConstants.ALIGN_LEFT);
			StyleConstants.setBold(stySubHeading, true);
			// bold-text derives only from the default style, so it changes the weight and leaves
			// font, size and alignment as the default gives them.
			styBoldText = sDoc.addStyle("bold-text", styDefault);
			StyleConstants.setBold(styBoldText, true);
			// error-text derives from normal, so it is 11 pt Monospaced and justified, and also
			// bold.
			styErrorText = sDoc.addStyle("error-text", styNormal);
			StyleConstants.setBold(styErrorText, true);
		} catch (Exception ex) {
			System.err.println("Error at Display.initializeStyes: " + ex);
		}
	}

	/**
	 * These getters return null for any style initializeStyles did not reach.
	 */
	public Style getStyNormal() {
		return this.styNormal;
	}

	public Style getStyTitle() {
		return this.styTitle;
	}

	public Style getStyMainHeading() {
		return this.styMainHeading;
	}

	public Style getStySubHeading() {
		return this.stySubHeading;
	}

	public Style getStyBoldText() {
		return this.styBoldText;
	}

	public JScrollPane getJsc() {
		return jsc;
	}
}
