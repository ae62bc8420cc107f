package edu.harvard.cda.cscgui.cscview.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handler of memory-thresholding. The threshold is the system property "cscview.lowMemoryBytes",
 * 32 MB by default.
 */
public class MemoryManager {
    /**
     * This is read once, when the manager is built. Setting the property afterwards does not
     * change an existing manager.
     */
    private final long threshold = Long.getLong("cscview.lowMemoryBytes", 32L * 1024 * 1024);
    /**
     * Copy-on-write, so clearables can be added while checkMemory iterates.
     */
    private final List<Clearable> clearables = new CopyOnWriteArrayList<Clearable>();

    public void addClearable(Clearable clearable) {
        clearables.add(clearable);
    }

    /**
     * When free memory is under the threshold, clears every Clearable, and throws if memory is
     * still low after that.
     */
    public void checkMemory() throws LowMemoryException {
        // A threshold of Long.MAX_VALUE always falls through to the clearing path.
        if (threshold <= freeMemory())
            return;
        for (Clearable clearable : clearables)
            clearable.clear();
        // Asks for a collection so cleared references can be reclaimed before the recheck. The JVM
        // may ignore the request.
        System.gc();
        if (freeMemory() < threshold)
            throw new LowMemoryException("Free memory is under " + threshold + " bytes");
    }

    private static long freeMemory() {
        Runtime runtime = Runtime.getRuntime();
        // This is the headroom the heap can still use. For example, max 512 MB, total 256 MB and
        // free 56 MB give 312 MB.
        return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
    }
}
