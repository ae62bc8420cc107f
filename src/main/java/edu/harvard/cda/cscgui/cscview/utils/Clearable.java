package edu.harvard.cda.cscgui.cscview.utils;

/**
 * Something that can drop what it holds when memory runs low.
 */
public interface Clearable {
    /**
     * MemoryManager calls this on every registered instance when free memory is low.
     */
    void clear();
}
