package edu.harvard.cda.cscgui.cscview.query;

/**
 * A saved crossmatch whose table cannot be loaded.
 */
public class LoadCrossMatchException extends Exception {
  /**
   * Holds only a message, with the path and reason; no cause is kept.
   */
  public LoadCrossMatchException(String message) {
    super(message);
  }
}
