package edu.harvard.cda.cscgui.cscview.utils;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status bar of the application.
 */
public class StatusBar extends JPanel {
    /**
     * A single space keeps the label's height while no message shows.
     */
    private JLabel message = new JLabel(" ");

    public StatusBar() {
        add(message);
    }
}
