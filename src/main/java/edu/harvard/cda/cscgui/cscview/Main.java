package edu.harvard.cda.cscgui.cscview;

import edu.harvard.cda.cscgui.cscview.query.PositionSearch;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the program: reads app.properties from the classpath, loads the program's parts from the
 * catalog server, and shows the position search in a window.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        Properties appProperties = new Properties();
        // The properties must be on the classpath and are read fully before anything else starts,
        // because the components are built from them.
        InputStream in = Main.class.getResourceAsStream("/app.properties");
        try {
            appProperties.load(in);
        } finally {
            in.close();
        }
        // The components are made on the main thread, before any window; the Runnable captures
        // them, so the variable is final.
        final CSCComponents comps = new CSCComponents(appProperties);
        // The window is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Catalog view");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(new PositionSearch(comps));
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
