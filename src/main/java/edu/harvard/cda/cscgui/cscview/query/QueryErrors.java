package edu.harvard.cda.cscgui.cscview.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the problems that the validation of a query finds.
 */
public class QueryErrors {
  private List<String> messages = new ArrayList<String>();

  public void add(String message) {
    messages.add(message);
  }

  /**
   * Returns the list itself, not a copy.
   */
  public List<String> getMessages() {
    return messages;
  }
}
