package edu.harvard.cda.cscgui.cscview.dialog;

import edu.harvard.cda.cscgui.cscview.utils.CSCPreferences;

import javax.swing.JFrame;

/**
 * The window that shows the help pages.
 */
public class HelpFrame extends JFrame {
    private CSCPreferences prefs;

    /**
     * The window starts hidden and empty; the preferences are only stored.
     */
    public HelpFrame(CSCPreferences prefs) {
        super("Help");
        this.prefs = prefs;
    }
}
