/*
 * Lets the user pick a table file, reads it with STIL and offers its column names for the RA, Dec,
 * optional ID and optional sigma roles, with a match radius and units. loadTable and clear keep
 * tableFile, starTable and the four column lists in step, and a failed read leaves the previous
 * table in place. The position search asks it for ADQL items, the upload resource and saved
 * properties. load restores a saved choice by reading the table again before selecting the saved
 * columns.
 */
package edu.harvard.cda.cscgui.cscview.query;

import edu.harvard.cda.cscgui.cscview.query.crossmatch.CrossMatchClientUploadResource;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StarTableFactory;
import uk.ac.starlink.votable.VOStarTable;

/**
 * The crossmatch: a user table, in any format that STIL reads, whose positions are matched with
 * the catalog's sources within a radius.
 */
public class CrossMatchChooser extends JPanel {
  /**
   * Keys written by save and read by load start with this, under the position search's prefix,
   * e.g. CROSSMATCH_PREFIX + "radius".
   */
  static final String CROSSMATCH_PREFIX = PositionSearch.POSITION_SEARCH_PREFIX + "crossmatch.";
  /** The choice of no column, for the optional ID and sigma columns. */
  private static final String NO_COLUMN = "";
  /** The property that the object-ID listener hears. */
  public static final String OBJ_ID = "objId";

  private CSCComponents comps;
  /**
   * Both this and starTable are null while no table is loaded; loadTable sets them together and
   * clear resets them.
   */
  private File tableFile;
  private StarTable starTable;
  /**
   * The last ID column reported, null for none, so the listener gets both the old and new values.
   */
  private String objId;
  private PropertyChangeListener objIdListener;

  private JTextField fileField;
  private JComboBox<String> raColumn;
  private JComboBox<String> decColumn;
  private JComboBox<String> idColumn;
  private JComboBox<String> sigmaColumn;
  private JComboBox<String> sigmaUnits;
  private JTextField radiusField;
  private JComboBox<String> radiusUnits;

  /**
   * Initialize a new CrossMatchChooser.
   */
  public CrossMatchChooser(CSCComponents comps) {
    this.comps = comps;
    fileField = new JTextField(24);
    fileField.setEditable(false);
    JButton browseButton = new JButton("Browse...");
    raColumn = new JComboBox<String>();
    decColumn = new JComboBox<String>();
    idColumn = new JComboBox<String>();
    sigmaColumn = new JComboBox<String>();
    // A fixed prototype sizes the four column lists, so their width does not follow the longest
    // column name.
    for (JComboBox<String> column : Arrays.asList(raColumn, decColumn, idColumn, sigmaColumn))
      column.setPrototypeDisplayValue("XXXXXXXXXXXX");
    sigmaUnits = new JComboBox<String>(ConeSearch.RADIUS_UNITS);
    radiusField = new JTextField(8);
    radiusUnits = new JComboBox<String>(ConeSearch.RADIUS_UNITS);
    // Fills the ID and sigma lists with the no-column entry and sets default units before the
    // listeners below are added.
    clear();
    setLayout(new GridBagLayout());
    ConeSearch.addRow(this, 0, "User table:", fileField, browseButton);
    ConeSearch.addRow(this, 1, "RA column:", raColumn);
    ConeSearch.addRow(this, 2, "Dec column:", decColumn);
    ConeSearch.addRow(this, 3, "ID column:", idColumn);
    ConeSearch.addRow(this, 4, "Sigma column:", sigmaColumn, sigmaUnits);
    ConeSearch.addRow(this, 5, "Radius:", radiusField, radiusUnits);

    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chooseTable();
      }
    });
    idColumn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String oldObjId = objId;
        objId = getOptionalColumn(idColumn);
        // Reports only a real change; an empty list and the no-column entry both read as null, so
        // switching between them stays silent.
        if (objIdListener != null && !Objects.equals(oldObjId, objId))
          objIdListener.propertyChange(new PropertyChangeEvent(CrossMatchChooser.this, OBJ_ID, oldObjId, objId));
      }
    });
  }

  /**
   * Let the user pick the table file.
   */
  private void chooseTable() {
    // With no table yet the chooser opens in its default directory; otherwise it starts in the
    // folder holding the last table file.
    JFileChooser chooser = new JFileChooser(tableFile);
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    try {
      loadTable(chooser.getSelectedFile());
    } catch (IOException ex) {
      // The previous table and selections stay, since loadTable reads before it clears.
      JOptionPane.showMessageDialog(this, "Cannot read the table: " + ex.getMessage(),
        "Crossmatch error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Read the table and offer its columns.
   */
  void loadTable(File file) throws IOException {
    // The table is read before clear, so an exception here leaves the current state untouched;
    // true asks STIL for random access to the rows.
    StarTable table = new StarTableFactory(true).makeStarTable(file.getPath());
    clear();
    tableFile = file;
    starTable = table;
    fileField.setText(file.getPath());
    // Every column name goes into all four lists; RA defaults to the first column, and the ID and
    // sigma lists keep the no-column entry first, so they default to none.
    for (int index = 0; index < table.getColumnCount(); index++) {
      String name = table.getColumnInfo(index).getName();
      raColumn.addItem(name);
      decColumn.addItem(name);
      idColumn.addItem(name);
      sigmaColumn.addItem(name);
    }
    // Dec defaults to the second column: index 1 with five columns, index 0 (the same as RA) with
    // one, and -1, which selects nothing, with none.
    decColumn.setSelectedIndex(Math.min(1, table.getColumnCount() - 1));
  }

  /**
   * The chosen column, or null for none.
   */
  private static String getOptionalColumn(JComboBox<String> column) {
    Object selected = column.getSelectedItem();
    return selected == null || NO_COLUMN.equals(selected) ? null : (String) selected;
  }

  public void applyLimSenMaximums() {
    // Lowers the radius to the limiting sensitivity maximum in its chosen units, as ConeSearch
    // does for the cone.
    ConeSearch.applyLimSenMaximum(comps, radiusField, radiusUnits);
  }

  public SortedSet<String> getItemTablesOfOrigin() {
    return new TreeSet<String>(Arrays.asList(ConeSearch.SOURCE_TABLE));
  }

  /**
   * The results are ordered by the user's object ID, when there is an ID column.
   */
  public List<QueryItem> getSortOrderAdditions() {
    List<QueryItem> items = new ArrayList<QueryItem>();
    if (getOptionalColumn(idColumn) != null)
      items.add(userTableItem(getOptionalColumn(idColumn)));
    return items;
  }

  /**
   * The user table's position and ID columns. A new list each call; empty with no table.
   */
  public List<QueryItem> getResultSetAdditions() {
    List<QueryItem> items = new ArrayList<QueryItem>();
    if (starTable != null) {
      // With a table, RA and Dec are always added, then the ID column if one is chosen, so the
      // list has two or three items.
      items.add(userTableItem((String) raColumn.getSelectedItem()));
      items.add(userTableItem((String) decColumn.getSelectedItem()));
      items.addAll(getSortOrderAdditions());
    }
    return items;
  }

  private static QueryItem userTableItem(String column) {
    // For a column named objname this gives the ADQL user_table.objname, with user_table as the
    // table of origin.
    return new QueryItem("user_table", column, "user_table." + column);
  }

  public void setObjIdListener(PropertyChangeListener list) {
    // Holds one listener; a later call replaces it and null turns reporting off.
    objIdListener = list;
  }

  /**
   * The table with the chosen columns and radius; null with no table. The coordinate system is
   * that of the RA column, when the table gives one.
   */
  public CrossMatchClientUploadResource getUploadResource() {
    if (starTable == null)
      return null;
    // The coordinate system comes from the RA column's VOTable COOSYS metadata; a table without it
    // gives null.
    DescribedValue coordSys = starTable.getColumnInfo(raColumn.getSelectedIndex())
      .getAuxDatum(VOStarTable.COOSYS_SYSTEM_INFO);
    // The radius goes on as trimmed text, not a number; sigma units are passed even when no sigma
    // column is chosen.
    return new CrossMatchClientUploadResource((String) raColumn.getSelectedItem(),
      (String) decColumn.getSelectedItem(), radiusField.getText().trim(),
      (String) radiusUnits.getSelectedItem(), (String) sigmaUnits.getSelectedItem(),
      getOptionalColumn(idColumn), getOptionalColumn(sigmaColumn),
      coordSys == null ? null : String.valueOf(coordSys.getValue()), starTable);
  }

  public void save(Properties saveProperties) {
    // With no table the file is saved as an empty path, which load will then try to read.
    saveProperties.setProperty(CROSSMATCH_PREFIX + "file", tableFile == null ? "" : tableFile.getPath());
    saveProperties.setProperty(CROSSMATCH_PREFIX + "ra", String.valueOf(raColumn.getSelectedItem()));
    saveProperties.setProperty(CROSSMATCH_PREFIX + "dec", String.valueOf(decColumn.getSelectedItem()));
    saveProperties.setProperty(CROSSMATCH_PREFIX + "id", String.valueOf(idColumn.getSelectedItem()));
    saveProperties.setProperty(CROSSMATCH_PREFIX + "sigma", String.valueOf(sigmaColumn.getSelectedItem()));
    saveProperties.setProperty(CROSSMATCH_PREFIX + "sigmaUnits", (String) sigmaUnits.getSelectedItem());
    saveProperties.setProperty(CROSSMATCH_PREFIX + "radius", radiusField.getText());
    saveProperties.setProperty(CROSSMATCH_PREFIX + "radiusUnits", (String) radiusUnits.getSelectedItem());
  }

  /**
   * Read the saved table again and choose the saved columns.
   *
   * @throws LoadCrossMatchException When the table cannot be read.
   */
  public void load(Properties loadProperties) throws LoadCrossMatchException {
    String path = loadProperties.getProperty(CROSSMATCH_PREFIX + "file", "");
    try {
      // The table must load first, since it fills the lists the saved names are chosen from; on
      // failure nothing below runs.
      loadTable(new File(path));
    } catch (IOException ex) {
      throw new LoadCrossMatchException("Cannot read the crossmatch table " + path + ": " + ex.getMessage());
    }
    // A saved name missing from the list, or null, keeps the default from loadTable, because an
    // uneditable combo box ignores items it does not hold.
    raColumn.setSelectedItem(loadProperties.getProperty(CROSSMATCH_PREFIX + "ra"));
    decColumn.setSelectedItem(loadProperties.getProperty(CROSSMATCH_PREFIX + "dec"));
    idColumn.setSelectedItem(loadProperties.getProperty(CROSSMATCH_PREFIX + "id"));
    sigmaColumn.setSelectedItem(loadProperties.getProperty(CROSSMATCH_PREFIX + "sigma"));
    sigmaUnits.setSelectedItem(loadProperties.getProperty(CROSSMATCH_PREFIX + "sigmaUnits"));
    radiusField.setText(loadProperties.getProperty(CROSSMATCH_PREFIX + "radius", ""));
    radiusUnits.setSelectedItem(loadProperties.getProperty(CROSSMATCH_PREFIX + "radiusUnits"));
  }

  public void clear() {
    // Back to no table: the RA and Dec lists empty, ID and sigma holding only the no-column entry,
    // and both units arcsec.
    tableFile = null;
    starTable = null;
    fileField.setText("");
    raColumn.removeAllItems();
    decColumn.removeAllItems();
    idColumn.removeAllItems();
    idColumn.addItem(NO_COLUMN);
    sigmaColumn.removeAllItems();
    sigmaColumn.addItem(NO_COLUMN);
    sigmaUnits.setSelectedItem("arcsec");
    radiusField.setText("");
    radiusUnits.setSelectedItem("arcsec");
  }
}
