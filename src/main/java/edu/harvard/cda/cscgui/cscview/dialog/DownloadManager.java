package edu.harvard.cda.cscgui.cscview.dialog;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The window that lists the downloads, each with its file, bytes written, state and a Stop button.
 */
public class DownloadManager extends JFrame {
    private JPanel items;

    public DownloadManager() {
        super("Downloads");
        items = new JPanel();
        items.setLayout(new BoxLayout(items, BoxLayout.Y_AXIS));
        add(new JScrollPane(items));
        setSize(500, 300);
    }

    /**
     * Adds an item to the list, and shows the window. May be called from any thread.
     */
    void addItem(final DownloadManagerItem item) {
        // Download threads call this, but Swing components change only on the event thread, so the
        // row is added there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                items.add(item);
                // Without revalidate the new row is not laid out and stays invisible.
                items.revalidate();
                // A JFrame's default close only hides it, so each new download shows the window
                // again.
                setVisible(true);
            }
        });
    }
}
