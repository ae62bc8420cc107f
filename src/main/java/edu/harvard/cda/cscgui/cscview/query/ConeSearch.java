package edu.harvard.cda.cscgui.cscview.query;

import edu.harvard.cda.cscgui.cscview.query.crossmatch.CrossMatchClientUploadResource;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;

/**
 * The cone search: a position in degrees and a radius around it, searched in the catalog's
 * master_source table.
 */
public class ConeSearch extends JPanel {
  /**
   * Saved query keys for the cone sit under the position search prefix.
   */
  static final String CONE_PREFIX = PositionSearch.POSITION_SEARCH_PREFIX + "cone.";
  /** The units a radius can be given in, with their size in arcmin below. */
  static final String[] RADIUS_UNITS = { "arcsec", "arcmin", "deg" };
  /**
   * Indexed like RADIUS_UNITS, so the two arrays must keep the same order; 30 arcsec is 30 / 60 =
   * 0.5 arcmin.
   */
  private static final double[] ARCMIN_PER_UNIT = { 1.0 / 60.0, 1.0, 60.0 };
  static final String SOURCE_TABLE = "master_source";

  private CSCComponents comps;
  private JTextField raField;
  private JTextField decField;
  private JTextField radiusField;
  private JComboBox<String> radiusUnits;

  /**
   * Initialize a new ConeSearch.
   */
  public ConeSearch(CSCComponents comps) {
    this.comps = comps;
    raField = new JTextField(12);
    decField = new JTextField(12);
    radiusField = new JTextField(8);
    radiusUnits = new JComboBox<String>(RADIUS_UNITS);
    // The default unit; clear sets the same one.
    radiusUnits.setSelectedItem("arcmin");
    setLayout(new GridBagLayout());
    addRow(this, 0, "RA (deg):", raField);
    addRow(this, 1, "Dec (deg):", decField);
    addRow(this, 2, "Radius:", radiusField, radiusUnits);
  }

  /**
   * Add a row of a label and its components to a panel laid out by a GridBagLayout.
   */
  static void addRow(JPanel panel, int row, String label, JComponent... components) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridy = row;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.insets = new Insets(2, 2, 2, 2);
    panel.add(new JLabel(label), gbc);
    for (JComponent component : components)
      panel.add(component, gbc);
  }

  /**
   * A radius in arcmin.
   */
  static double toArcmin(double radius, String units) {
    // Units must be one of RADIUS_UNITS: any other gives index -1 and an
    // ArrayIndexOutOfBoundsException.
    return radius * ARCMIN_PER_UNIT[Arrays.asList(RADIUS_UNITS).indexOf(units)];
  }

  /**
   * The largest radius, in arcmin, for a limiting sensitivity search: the application property
   * "limSenMaxRadius".
   */
  static double getLimSenMaxRadius(CSCComponents comps) {
    // The property must be set and numeric, or parsing throws.
    return Double.parseDouble(comps.getAppProperties().getProperty("limSenMaxRadius"));
  }

  /**
   * Bring a radius that is larger than the limiting sensitivity maximum down to it, in the units
   * already chosen. A radius that is not a number is left alone.
   */
  static void applyLimSenMaximum(CSCComponents comps, JTextField radiusField, JComboBox<String> radiusUnits) {
    String units = (String) radiusUnits.getSelectedItem();
    double maximum = getLimSenMaxRadius(comps);
    try {
      // Compared in arcmin. With a maximum of 10 arcmin and a radius of 1 deg (60 arcmin), the
      // field becomes 10 / 60 = 0.1666... deg.
      if (maximum < toArcmin(Double.parseDouble(radiusField.getText().trim()), units))
        radiusField.setText(Double.toString(maximum / toArcmin(1.0, units)));
    } catch (NumberFormatException ex) {
      // validation reports it
    }
  }

  public void applyLimSenMaximums() {
    applyLimSenMaximum(comps, radiusField, radiusUnits);
  }

  public SortedSet<String> getItemTablesOfOrigin() {
    // The cone searches one table only.
    return new TreeSet<String>(Arrays.asList(SOURCE_TABLE));
  }

  private double getRa() {
    return Double.parseDouble(raField.getText().trim());
  }

  private double getDec() {
    return Double.parseDouble(decField.getText().trim());
  }

  /**
   * The cone as an ADQL condition on the positions of the source table. The fields must hold
   * valid numbers.
   */
  public String getAdqlString() {
    // Converted to arcmin, then divided by 60 because the ADQL CIRCLE takes degrees; 30 arcsec
    // gives 0.5 arcmin and 0.00833 deg.
    double radius = toArcmin(Double.parseDouble(radiusField.getText().trim()), (String) radiusUnits.getSelectedItem());
    // CONTAINS gives 1 or 0 in ADQL, so the condition compares it with 1.
    return "CONTAINS(POINT('ICRS', " + SOURCE_TABLE + ".ra, " + SOURCE_TABLE + ".dec), CIRCLE('ICRS', "
      + getRa() + ", " + getDec() + ", " + (radius / 60.0) + ")) = 1";
  }

  /**
   * The results are ordered by their distance from the centre.
   */
  public List<QueryItem> getSortOrderAdditions() {
    List<QueryItem> items = new ArrayList<QueryItem>();
    // A null table of origin marks the distance as a value computed in the query.
    items.add(new QueryItem(null, "dist", "DISTANCE(POINT('ICRS', " + SOURCE_TABLE + ".ra, " + SOURCE_TABLE
      + ".dec), POINT('ICRS', " + getRa() + ", " + getDec() + "))"));
    return items;
  }

  /**
   * The position columns that the cone's condition uses. A new list each call.
   */
  public List<QueryItem> getResultSetAdditions() {
    List<QueryItem> items = new ArrayList<QueryItem>();
    items.add(new QueryItem(SOURCE_TABLE, "ra", SOURCE_TABLE + ".ra"));
    items.add(new QueryItem(SOURCE_TABLE, "dec", SOURCE_TABLE + ".dec"));
    return items;
  }

  /**
   * A one-row table of the centre, with the radius. The fields must hold valid numbers.
   */
  public CrossMatchClientUploadResource getUploadResource() {
    RowListStarTable table = new RowListStarTable(new ColumnInfo[] {
      new ColumnInfo("ra", Double.class, "RA of the centre"),
      new ColumnInfo("dec", Double.class, "Dec of the centre") });
    table.addRow(new Object[] { getRa(), getDec() });
    // The radius goes as typed, in its chosen units; sigma units are given as arcsec because the
    // resource takes them even without a sigma column.
    return new CrossMatchClientUploadResource("ra", "dec", radiusField.getText().trim(),
      (String) radiusUnits.getSelectedItem(), "arcsec", null, null, null, table);
  }

  public void save(Properties saveProperties) {
    saveProperties.setProperty(CONE_PREFIX + "ra", raField.getText());
    saveProperties.setProperty(CONE_PREFIX + "dec", decField.getText());
    saveProperties.setProperty(CONE_PREFIX + "radius", radiusField.getText());
    saveProperties.setProperty(CONE_PREFIX + "radiusUnits", (String) radiusUnits.getSelectedItem());
  }

  public void load(Properties loadProperties) throws LoadQueryException {
    // Units are checked before any field changes, so a bad or missing value leaves the form as it
    // was.
    String units = loadProperties.getProperty(CONE_PREFIX + "radiusUnits");
    if (!Arrays.asList(RADIUS_UNITS).contains(units))
      throw new LoadQueryException("Unexpected radius units: " + units);
    raField.setText(loadProperties.getProperty(CONE_PREFIX + "ra", ""));
    decField.setText(loadProperties.getProperty(CONE_PREFIX + "dec", ""));
    radiusField.setText(loadProperties.getProperty(CONE_PREFIX + "radius", ""));
    radiusUnits.setSelectedItem(units);
  }

  public void clear() {
    raField.setText("");
    decField.setText("");
    radiusField.setText("");
    radiusUnits.setSelectedItem("arcmin");
  }

  /**
   * Report an empty, unreadable or out-of-range field as an error; with limiting sensitivity, a
   * radius above the maximum too.
   */
  public void validate(QueryErrors errors, QueryErrors warnings, boolean queryLimSen) {
    // RA must be within 0 to 360 and Dec within -90 to 90, both ends included.
    readField(errors, "RA", raField, 0.0, 360.0);
    readField(errors, "Dec", decField, -90.0, 90.0);
    // Double.MIN_VALUE is the smallest positive double, so a zero or negative radius is out of
    // range.
    Double radius = readField(errors, "Radius", radiusField, Double.MIN_VALUE, Double.MAX_VALUE);
    // The limit applies only to a readable radius and is compared in arcmin.
    if (queryLimSen && radius != null
        && getLimSenMaxRadius(comps) < toArcmin(radius, (String) radiusUnits.getSelectedItem()))
      errors.add("Radius is larger than the limiting sensitivity maximum of "
        + getLimSenMaxRadius(comps) + " arcmin.");
  }

  /**
   * The field's value, or null after adding the error that it is empty, not a number, or not
   * between min and max.
   */
  private static Double readField(QueryErrors errors, String label, JTextField field, double min, double max) {
    String text = field.getText().trim();
    if (text.isEmpty()) {
      errors.add(label + " is empty.");
      return null;
    }
    double value;
    try {
      value = Double.parseDouble(text);
    } catch (NumberFormatException ex) {
      errors.add(label + " is not a number: " + text);
      return null;
    }
    // Both bounds are included.
    if (value < min || max < value) {
      errors.add(label + " is out of range: " + text);
      return null;
    }
    return value;
  }
}
