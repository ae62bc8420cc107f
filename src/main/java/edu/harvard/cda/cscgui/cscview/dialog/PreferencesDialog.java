/*
 * A dialog titled Preferences that holds the shared components it is given; as shown it adds no
 * controls.
 */
package edu.harvard.cda.cscgui.cscview.dialog;

import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import javax.swing.JDialog;

/**
 * The dialog that updates the user's preferences.
 */
public class PreferencesDialog extends JDialog {
    private CSCComponents comps;

    public PreferencesDialog(CSCComponents comps) {
        setTitle("Preferences");
        this.comps = comps;
    }
}
