package edu.harvard.cda.cscgui.cscview.utils;

/**
 * Handler of file I/O, following the user's preferences.
 */
public class FileManager {
    private CSCPreferences prefs;

    public FileManager(CSCPreferences prefs) {
        // The preferences are kept by reference, so later changes to them are seen here.
        this.prefs = prefs;
    }
}
