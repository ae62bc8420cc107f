package edu.harvard.cda.cscgui.cscview.dialog;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * One download in the DownloadManager: its file, the bytes written, its state and a Stop button.
 * The download's thread updates it; the labels change on the event thread.
 */
public class DownloadManagerItem extends JPanel {
    static final String RUNNING = "running";
    static final String FINISHED = "finished";
    static final String STOPPED = "stopped";
    static final String ERROR = "error";

    /**
     * These three are written by the download thread or the Stop button and read by the refresh on
     * the event thread.
     */
    private volatile File file;
    private volatile long bytes;
    private volatile String state = RUNNING;
    private final AtomicBoolean updatePending = new AtomicBoolean();

    private JLabel fileLabel = new JLabel();
    private JLabel bytesLabel = new JLabel();
    private JLabel stateLabel = new JLabel();
    private JButton stopButton = new JButton("Stop");

    public DownloadManagerItem(DownloadManager downloadManager, File file) throws IOException {
        super(new FlowLayout(FlowLayout.LEFT));
        // The label shows the canonical path; making it can throw IOException.
        this.file = file.getCanonicalFile();
        add(fileLabel);
        add(bytesLabel);
        add(stateLabel);
        add(stopButton);
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stop();
            }
        });
        // Shows the starting values before the item is added to the window.
        update();
        downloadManager.addItem(this);
    }

    public boolean isStopped() {
        // An identity test works because state only ever holds one of the four constants.
        return state == STOPPED;
    }

    /** The download goes on into another file. */
    public void changeDestination(File file) throws IOException {
        this.file = file.getCanonicalFile();
        update();
    }

    public void finish() {
        end(FINISHED);
    }

    public void error() {
        end(ERROR);
    }

    /** Stops a running download: its stream refuses further writes. */
    void stop() {
        end(STOPPED);
    }

    /**
     * Called by the item's stream after each successful write.
     */
    void addBytes(int count) {
        bytes += count;
        update();
    }

    /**
     * Synchronized so only the first end leaves RUNNING; a finish after a stop, for example, keeps
     * STOPPED.
     */
    private synchronized void end(String newState) {
        if (state == RUNNING)
            state = newState;
        update();
    }

    /**
     * Shows the item's current values. Posts at most one refresh at a time, so a download's many
     * writes do not flood the event thread; the refresh reads the values when it runs.
     */
    private void update() {
        // If a refresh is already posted, it will read the newest values when it runs, so no
        // second one is needed.
        if (updatePending.getAndSet(true))
            return;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The flag is cleared before the values are read, so a change made during the
                // refresh posts a new one instead of being lost.
                updatePending.set(false);
                fileLabel.setText(file.getPath());
                bytesLabel.setText(bytes + " bytes");
                stateLabel.setText(state);
                // Stop works only while the download runs.
                stopButton.setEnabled(state == RUNNING);
            }
        });
    }
}
