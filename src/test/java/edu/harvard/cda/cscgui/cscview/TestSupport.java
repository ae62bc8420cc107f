package edu.harvard.cda.cscgui.cscview;

import catalogserver.CatalogServer;

import edu.harvard.cda.cscgui.cscview.dialog.DownloadManager;
import edu.harvard.cda.cscgui.cscview.dialog.DownloadManagerItem;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The catalog server stand-in that the tests share, and helpers for driving the Swing parts.
 */
public class TestSupport {
    /**
     * These are static, so every test class in the same JVM shares one server and one set of
     * components.
     */
    private static CatalogServer server;
    private static CSCComponents comps;

    /** The stand-in, started on a free port by the first test that asks. */
    public static synchronized CatalogServer server() throws IOException {
        // Port 0 lets the system pick a free port, and getPort reports the port actually bound.
        if (server == null) {
            // The data path is relative to the working directory.
            server = new CatalogServer(0, new File("stubs/server/data"));
            server.start();
        }
        return server;
    }

    /** The program's parts, started once against the stand-in for the tests that share them. */
    public static synchronized CSCComponents sharedComponents() throws Exception {
        if (comps == null)
            comps = new CSCComponents(appProperties());
        return comps;
    }

    /** The program's own app.properties, pointed at the stand-in. */
    public static Properties appProperties() throws IOException {
        Properties appProperties = new Properties();
        // If app.properties is not on the test classpath, the stream is null and load fails.
        try (InputStream in = TestSupport.class.getResourceAsStream("/app.properties")) {
            appProperties.load(in);
        }
        // Calls server(), which starts the server if needed, so the URL always names a live port.
        appProperties.setProperty("serverURLBase", "http://localhost:" + server().getPort());
        return appProperties;
    }

    /**
     * Waits until done holds, closing each message dialog that shows meanwhile or that the event
     * thread had queued by then, and gives their messages.
     */
    public static List<String> closeDialogsUntil(BooleanSupplier done) throws Exception {
        List<String> messages = new ArrayList<String>();
        // Thirty seconds, so a hung task fails the test instead of blocking it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (deadline < System.currentTimeMillis())
                throw new AssertionError("timed out; dialogs so far: " + messages);
            closeDialogs(messages);
            Thread.sleep(20);
        }
        // Once done holds, the event thread may still have dialogs queued. The flush and one more
        // pass catch them.
        flushEvents();
        closeDialogs(messages);
        return messages;
    }

    private static void closeDialogs(List<String> messages) throws Exception {
        for (Window window : Window.getWindows()) {
            List<JOptionPane> panes = components(window, JOptionPane.class);
            // Only showing JDialogs that contain an option pane are closed. Other windows stay
            // open.
            if (window instanceof JDialog && window.isShowing() && !panes.isEmpty()) {
                // Records only the first pane's message per dialog.
                messages.add(String.valueOf(panes.get(0).getMessage()));
                // Disposed on the event thread and waited for, so the next pass does not count the
                // dialog again.
                SwingUtilities.invokeAndWait(window::dispose);
            }
        }
    }

    /** Runs what the event thread has queued. */
    public static void flushEvents() throws Exception {
        // Two round trips, so work posted by the first queued task also runs before this returns.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The components of a type under a container, in the order they were added. */
    public static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Depth-first with the parent before its children. Tests that pick components by index
        // depend on this layout order.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(components((Container) component, type));
        }
        return found;
    }

    /** The item of a file in the download manager. */
    public static DownloadManagerItem item(DownloadManager downloadManager, File file) throws Exception {
        flushEvents();
        for (DownloadManagerItem item : components(downloadManager.getContentPane(), DownloadManagerItem.class)) {
            // The item's first label must show the canonical path exactly.
            if (components(item, JLabel.class).get(0).getText().equals(file.getCanonicalPath()))
                return item;
        }
        throw new AssertionError("no download item for " + file);
    }

    /** The state that the item of a file shows. */
    public static String itemState(DownloadManager downloadManager, File file) throws Exception {
        // The third label holds the state text, such as finished, stopped or error.
        return components(item(downloadManager, file), JLabel.class).get(2).getText();
    }
}
