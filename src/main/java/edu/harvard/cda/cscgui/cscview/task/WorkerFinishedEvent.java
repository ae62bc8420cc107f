package edu.harvard.cda.cscgui.cscview.task;

/**
 * Told how a task ended: 1 done, 2 cancelled, 3 failed.
 */
public interface WorkerFinishedEvent {
    /**
     * Tests expect 1 when a browse succeeds and 3 when a product is missing.
     */
    void finish(int status);
}
