package edu.harvard.cda.cscgui.cscview.utils;

/**
 * Thrown when free memory stays under the memory manager's threshold.
 */
public class LowMemoryException extends Exception {
    /**
     * MemoryManager puts the threshold, in bytes, into this message.
     */
    public LowMemoryException(String message) {
        super(message);
    }
}
