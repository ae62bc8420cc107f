package edu.harvard.cda.cscgui.cscview.query;

/**
 * A saved query that cannot be loaded.
 */
public class LoadQueryException extends Exception {
  /**
   * Holds only a message; no cause is kept.
   */
  public LoadQueryException(String message) {
    super(message);
  }
}
