package edu.harvard.cda.cscgui.cscview.utils;

/**
 * The shared actions of the application.
 */
public class ActionResources {
    /**
     * Constructing it has no side effects, and it holds no state.
     */
    public ActionResources() {
    }
}
