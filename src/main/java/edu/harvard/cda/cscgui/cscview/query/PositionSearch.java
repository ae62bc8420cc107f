package edu.harvard.cda.cscgui.cscview.query;

import edu.harvard.cda.cscattributes.CSCCatalog;
import edu.harvard.cda.cscgui.cscview.query.crossmatch.CrossMatchClientUploadResource;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

/**
 * PositionSearch provides a panel for switching between the different
 * interfaces of the position search. It also implements a query-like interface.
 */
public class PositionSearch extends JPanel {
  /**
   * Prefix for every key this panel writes in save() and reads in load(), so the keys stay apart
   * from other sections of the same Properties.
   */
  static final String POSITION_SEARCH_PREFIX = "pos.";

  private CSCComponents comps;

  private ConeSearch coneSearch;
  private CrossMatchChooser crossMatchChooser;
  private JPanel searchContents;
  private JPanel emptyContents;
  CardLayout searchCards;

  public static final String NONE_CARD = "none";
  public static final String CONE_CARD = "cone";
  public static final String CROSSMATCH_CARD = "crossmatch";
  public static final String CURRENT_CARD = "currentCard";
  /**
   * Always holds one of the three card constants by identity, because every show method assigns
   * the constant itself; the == checks below depend on that.
   */
  String currentSearchMode;

  private PropertyChangeSupport support;

  private JLabel searchLabel;
  private JRadioButton noSearchChoice;
  private JRadioButton coneSearchChoice;
  private JRadioButton crossMatchChooserChoice;
  private JCheckBox queryLimSen;

  /**
   * Initialize a new PositionSearch.
   */
  public PositionSearch(CSCComponents comps) {
    // init() must run before showNone(), which uses support, the card layout and the checkbox.
    // Listeners are added last so building the panel fires no clicks.
    this.comps = comps;
    init();
    initLayout();
    showNone();
    initListeners();
  }

  /**
   * Create the components. In particular, create the other panels.
   */
  private void init() {
    support = new PropertyChangeSupport(this);
    searchLabel = new JLabel("Position Search:");
    coneSearch = new ConeSearch(comps);
    coneSearch.setOpaque(true);
    crossMatchChooser = new CrossMatchChooser(comps);
    crossMatchChooser.setOpaque(true);
    emptyContents = new JPanel();
    searchCards = new CardLayout();
    searchContents = new JPanel();
    searchContents.setLayout(searchCards);
    searchContents.setOpaque(false);
    searchContents.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    searchContents.add(coneSearch, CONE_CARD);
    searchContents.add(crossMatchChooser, CROSSMATCH_CARD);
    searchContents.add(emptyContents, NONE_CARD);

    // radio buttons
    noSearchChoice = new JRadioButton("None");
    noSearchChoice.setOpaque(false);
    coneSearchChoice = new JRadioButton("Cone");
    coneSearchChoice.setOpaque(false);
    crossMatchChooserChoice = new JRadioButton("Crossmatch");
    crossMatchChooserChoice.setOpaque(false);
    
    ButtonGroup searchGroup = new ButtonGroup();
    searchGroup.add(noSearchChoice);
    searchGroup.add(coneSearchChoice);
    searchGroup.add(crossMatchChooserChoice);
    // Matches the NONE card that the constructor shows right after, so button and card agree from
    // the start.
    noSearchChoice.setSelected(true);
    
    // limiting sensitivity checkbox
    queryLimSen = new JCheckBox("Search limiting sensitivity for position(s)");
    queryLimSen.setOpaque(false);
    // Stays disabled until cone or crossmatch is chosen; see showCone and showCrossMatch.
    queryLimSen.setEnabled(false);
  }

  /**
   * Show no panel. This is for when there is no position search. Also calls
   * the firePropertyChange hook on the support thing.
   */
  private void showNone() {
    // Leaving the position search also clears the limiting-sensitivity choice, so it is not kept
    // for a later search.
    currentSearchMode = NONE_CARD;
    searchCards.show(searchContents, currentSearchMode);
    queryLimSen.setEnabled(false);
    queryLimSen.setSelected(false);
    
    // Old and new values differ, so PropertyChangeSupport always delivers the event; equal values
    // would be dropped. Listeners must read the mode from this panel, not from the event values.
    support.firePropertyChange(CURRENT_CARD, 0, 1);
  }

  /**
   * Limiting sensitivity is offered only for catalogs that are not version 1.
   */
  private boolean isLimitingSensitivityAvailable() {
    CSCCatalog catalog = comps.getCurrentCatalog();
    return !catalog.isVersion1();
  }

  /**
   * Show the cone search panel. Also calls the firePropertyChange hook on the
   * support thing.
   */
  private void showCone() {
    currentSearchMode = CONE_CARD;
    searchCards.show(searchContents, currentSearchMode);
    // Re-checked on every switch because the current catalog can change between switches.
    queryLimSen.setEnabled(isLimitingSensitivityAvailable());
    support.firePropertyChange(CURRENT_CARD, 0, 1);
  }

  /**
   * Show the crossmatch panel. Also calls the firePropertyChange hook on the
   * support thing.
   */
  private void showCrossMatch() {
    currentSearchMode = CROSSMATCH_CARD;
    searchCards.show(searchContents, currentSearchMode);
    queryLimSen.setEnabled(isLimitingSensitivityAvailable());
    support.firePropertyChange(CURRENT_CARD, 0, 1);
  }

  /**
   * Initialize the layout of the panel.
   */
  private void initLayout() {
    setOpaque(false);
    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.anchor = GridBagConstraints.FIRST_LINE_START;
    gbc.insets = new Insets(2, 2, 0, 2);
    add(searchLabel, gbc);
    gbc.insets = new Insets(0, 2, 0, 2);
    gbc.gridy = 1;
    add(noSearchChoice, gbc);
    gbc.gridy = 2;
    add(coneSearchChoice, gbc);
    gbc.gridy = 3;
    add(crossMatchChooserChoice, gbc);
    gbc.gridx = 0;
    gbc.gridy = 4;
    // The checkbox takes a row below the radio buttons and spans both columns.
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(queryLimSen, gbc);

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.gridwidth = 1;
    // The card panel fills rows 0 to 3 beside the label and the buttons, and takes all extra
    // space.
    gbc.gridheight = 4;
    gbc.fill = GridBagConstraints.BOTH;
    add(searchContents, gbc);
  }

  /**
   * Initialize the listeners on the radio buttons.
   */
  private void initListeners() {
    noSearchChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showNone();
      }
    });
    coneSearchChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showCone();
      }
    });
    crossMatchChooserChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showCrossMatch();
      }
    });
  }

  /**
   * Get the CrossMatchChooser (if it is the active panel); null otherwise.
   */
  public CrossMatchChooser getCrossMatchChooser() {
    if (currentSearchMode == CROSSMATCH_CARD)
      return crossMatchChooser;
    else
      return null;
  }

  /**
   * Get the ConeSearch (if it is the active panel); null otherwise.
   */
  public ConeSearch getConeSearch() {
    if (currentSearchMode == CONE_CARD)
      return coneSearch;
    else
      return null;
  }

  /**
   * Determine if we have an empty or non-empty search (meaning, determine if
   * we have no search or some search; we want to exclude any sorting here).
   * 
   * @return True if we have no search.
   */
  public boolean isEmpty() {
    return currentSearchMode == NONE_CARD;
  }
  
  /**
   * Determine whether or not the user wants to search limiting sensitivity
   * for positions or not.
   * @return True if the user wishes to search limiting sensitivity for positions,
   * false otherwise.
   */
  public boolean isQueryLimSen() {
    // Requiring isEnabled means a box left selected while unavailable for the current catalog does
    // not count.
    return queryLimSen.isEnabled() && queryLimSen.isSelected();
  }

  /**
   * Apply the limiting sensitivity maximums to the active position search.
   */
  public void applyLimSenMaximums() {
    if (currentSearchMode == CONE_CARD) {
      coneSearch.applyLimSenMaximums();
    } else if (currentSearchMode == CROSSMATCH_CARD) {
      crossMatchChooser.applyLimSenMaximums();
    }
  }

  /**
   * Get the tables of origin for item names in the WHERE clause. If we do not
   * have a WHERE clause, we return an empty TreeSet.
   * 
   * @return The tables.
   */
  public SortedSet<String> getItemTablesOfOrigin() {
    // Any mode other than the three constants is a broken state and throws rather than giving an
    // empty answer.
    if (currentSearchMode == NONE_CARD)
      return new TreeSet<String>();
    else if (currentSearchMode == CONE_CARD)
      return coneSearch.getItemTablesOfOrigin();
    else if (currentSearchMode == CROSSMATCH_CARD)
      return crossMatchChooser.getItemTablesOfOrigin();
    else
      throw new IllegalStateException("No valid mode");
  }

  /**
   * Retrieve an ADQL string for the query menu. This should only return
   * something if the query was started there.
   * 
   * @return The ADQL string.
   */
  public String getAdqlString() {
    // Only the cone search supplies ADQL text; none and crossmatch give "".
    if (currentSearchMode == NONE_CARD)
      return "";
    else if (currentSearchMode == CONE_CARD)
      return coneSearch.getAdqlString();
    else if (currentSearchMode == CROSSMATCH_CARD)
      return "";
    else
      throw new IllegalStateException("No valid mode");
  }

  /**
   * Get what needs to be added to the sort order.
   * 
   * @return The things to add.
   */
  public List<QueryItem> getSortOrderAdditions() {
    if (currentSearchMode == NONE_CARD)
      return new ArrayList<QueryItem>();
    else if (currentSearchMode == CONE_CARD)
      return coneSearch.getSortOrderAdditions();
    else if (currentSearchMode == CROSSMATCH_CARD)
      return crossMatchChooser.getSortOrderAdditions();
    else
      throw new IllegalStateException("No valid mode");
  }

  /**
   * Get what needs to be added to the result set. This applies to both the
   * WHERE clause and the ORDER BY clause.
   * 
   * @return The things to add.
   */
  public List<QueryItem> getResultSetAdditions() {
    if (currentSearchMode == NONE_CARD)
      return new ArrayList<QueryItem>();
    else if (currentSearchMode == CONE_CARD)
      return coneSearch.getResultSetAdditions();
    else if (currentSearchMode == CROSSMATCH_CARD)
      return crossMatchChooser.getResultSetAdditions();
    else
      throw new IllegalStateException("No valid mode");
  }

  /**
   * Get the things that should be removed from the result set, as an artifact
   * of whatever is in the search.
   * 
   * @return The things to remove. In the case of error, exception.
   */
  public List<QueryItem> getRemovableItems() {
    // Returns what the inactive panels would add to the result set; with no search, that is the
    // additions of both panels.
    if (currentSearchMode == NONE_CARD) {
      List<QueryItem> items = coneSearch.getResultSetAdditions();
      items.addAll(crossMatchChooser.getResultSetAdditions());
      return items;
    } else if (currentSearchMode == CONE_CARD)
      return crossMatchChooser.getResultSetAdditions();
    else if (currentSearchMode == CROSSMATCH_CARD)
      return coneSearch.getResultSetAdditions();
    else
      throw new IllegalStateException("No valid mode");
  }

  /**
   * Determine whether the user has an active search or not.
   * 
   * @return True if they do; false otherwise.
   */
  public boolean hasSearch() {
    return currentSearchMode != NONE_CARD;
  }

  /**
   * Check if we need an upload table.
   * 
   * @return If and only if we do.
   */
  public boolean needsUploadTable() {
    return currentSearchMode == CROSSMATCH_CARD;
  }

  /**
   * Set the object ID change listener. This works for crossmatching; we
   * notify the crossmatch chooser.
   * 
   * @param list
   *          The listener.
   */
  public void setObjIdListener(PropertyChangeListener list) {
    crossMatchChooser.setObjIdListener(list);
  }

  /**
   * Get the upload resource. This uses the current search mode to determine
   * which panel this is for and then does what is needed.
   * 
   * @return The resource or null.
   */
  public CrossMatchClientUploadResource getUploadResource() {
    // For any mode other than crossmatch or cone, this is null.
    if (currentSearchMode == CROSSMATCH_CARD)
      return crossMatchChooser.getUploadResource();
    else if (currentSearchMode == CONE_CARD)
      return coneSearch.getUploadResource();
    else
      return null;
  }

  /**
   * Store values so we can save the query later.
   * 
   * @param saveProperties
   *          The place to store it.
   */
  public void save(Properties saveProperties) {
    // The mode is written first, and load() reads it back to choose which panel to restore.
    saveProperties.setProperty(POSITION_SEARCH_PREFIX + "type",
        currentSearchMode);

    if (currentSearchMode == CONE_CARD)
      coneSearch.save(saveProperties);
    else if (currentSearchMode == CROSSMATCH_CARD)
      crossMatchChooser.save(saveProperties);
    
    // Saved in every mode, even when the checkbox is disabled.
    saveProperties.setProperty(POSITION_SEARCH_PREFIX + "queryLimSen", Boolean.toString(queryLimSen.isSelected()));
  }

  /**
   * Set the state so the query can be loaded.
   * 
   * @param loadProperties The source of the properties.
   * @throws LoadQueryException On load problems.
   * @throws LoadCrossMatchException On problems loading the crossmatch.
   */
  public void load(Properties loadProperties) throws LoadQueryException, LoadCrossMatchException {
    // The show method called in each branch sets currentSearchMode to the constant, so identity
    // checks keep working; an unknown type leaves the current mode as it was.
    String type = loadProperties.getProperty(POSITION_SEARCH_PREFIX + "type");
    if (NONE_CARD.equals(type)) {
      noSearchChoice.setSelected(true);
      showNone();
    } else if (CONE_CARD.equals(type)) {
      coneSearchChoice.setSelected(true);
      // The panel is shown before its fields are loaded. An unknown type throws before any panel
      // is shown.
      showCone();
      coneSearch.load(loadProperties);
    } else if (CROSSMATCH_CARD.equals(type)) {
      crossMatchChooserChoice.setSelected(true);
      showCrossMatch();
      crossMatchChooser.load(loadProperties);
    } else {
      throw new LoadQueryException
        ("Unexpected position search: " + type);
    }
    // Set last because showNone clears the checkbox. A missing key gives false.
    queryLimSen.setSelected(Boolean.valueOf(loadProperties.getProperty(POSITION_SEARCH_PREFIX + "queryLimSen")));
  }
  
  /**
   * Clear the position search and set the state back to no search.
   */
  public void clear() {
    // Both panels are cleared, not only the active one, so a later switch starts empty.
    coneSearch.clear();
    crossMatchChooser.clear();
    noSearchChoice.setSelected(true);
    showNone();
    queryLimSen.setSelected(false);
  }
  
  /**
   * Check that everything is ok in the query.
   * 
   * @param errors
   *          The error checker for serious errors.
   * @param warnings
   *          The error checker for warnings.
   */
  public void validate(QueryErrors errors, QueryErrors warnings) {
    if (currentSearchMode == NONE_CARD)
      return;

    // A crossmatch has no checks here; it passes without a call.
    if (currentSearchMode == CONE_CARD)
      coneSearch.validate(errors, warnings, isQueryLimSen());
    else if (currentSearchMode != CROSSMATCH_CARD)
      throw new IllegalStateException("No valid mode");
  }

  /**
   * Add a change listener to the named property.
   * 
   * @param propertyName The name.
   * @param list The thing that listens.
   */
  public void addPropertyChangeListener(String propertyName,
      PropertyChangeListener list) {
    support.addPropertyChangeListener(propertyName, list);
  }

  /**
   * Add a change listener to all properties.
   * 
   * @param list
   *          The thing that listens.
   */
  public void addPropertyChangeListener(PropertyChangeListener list) {
    support.addPropertyChangeListener(list);
  }

  /**
   * Remove a change listener from the named property.
   * 
   * @param propertyName
   *          The name.
   * @param list
   *          The thing that used to listen.
   */
  public void removePropertyChangeListener(String propertyName,
      PropertyChangeListener list) {
    support.removePropertyChangeListener(propertyName, list);
  }

  /**
   * Remove a change listener from all properties.
   * 
   * @param list
   *          The thing that used to listen.
   */
  public void removePropertyChangeListener(PropertyChangeListener list) {
    support.removePropertyChangeListener(list);
  }
}
