/*
 * Tests PositionSearch, the panel that builds a positional constraint, using the program
 * components shared through TestSupport. It covers cone input checks, the limiting-sensitivity cap
 * on the radius, and the ADQL, result columns and upload table that a cone gives. It also covers
 * saving to and loading from Properties, loading a crossmatch from a CSV file, unknown saved
 * types, and how the chosen release turns the limiting-sensitivity option on or off. Buttons, text
 * fields and the check box are found by walking the panel's component tree in the order they were
 * added, so the tests depend on that order.
 */
package edu.harvard.cda.cscgui.cscview.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.harvard.cda.cscattributes.CSCCatalog;
import edu.harvard.cda.cscgui.cscview.TestSupport;
import edu.harvard.cda.cscgui.cscview.query.crossmatch.CrossMatchClientUploadResource;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.starlink.table.RowSequence;

public class PositionSearchTest {
  /**
   * These components are shared with the other test classes, so a change made here stays visible
   * to them.
   */
  private static CSCComponents comps;

  @BeforeClass
  public static void startUp() throws Exception {
    comps = TestSupport.sharedComponents();
  }

  @After
  public void resetCatalog() {
    // A catalog switched by one test is reset here, so it does not carry over into the next test.
    comps.resetCatalog();
  }

  private static void click(PositionSearch search, String text) {
    // Radio choices such as Cone, Crossmatch and None are AbstractButtons too, so each button
    // whose text matches is clicked.
    for (AbstractButton button : TestSupport.components(search, AbstractButton.class)) {
      if (button.getText().equals(text))
        button.doClick();
    }
  }

  private static JCheckBox limSenBox(PositionSearch search) {
    // The first check box in the panel is the one these tests treat as the limiting-sensitivity
    // box.
    return TestSupport.components(search, JCheckBox.class).get(0);
  }

  private static List<String> messages(PositionSearch search) {
    // Validation fills two QueryErrors; only the first one's messages are returned and the second
    // is dropped.
    QueryErrors errors = new QueryErrors();
    search.validate(errors, new QueryErrors());
    return errors.getMessages();
  }

  @Test
  public void coneGivesItsAdqlValidatesAndRoundTrips() throws Exception {
    PositionSearch search = new PositionSearch(comps);
    click(search, "Cone");
    // Fields are taken by position: 0 is RA, 1 is Dec and 2 is the radius, as the messages below
    // show.
    List<JTextField> fields = TestSupport.components(search.getConeSearch(), JTextField.class);
    fields.get(0).setText("2.5");
    fields.get(2).setText("10");
    assertEquals(Arrays.asList("Dec is empty."), messages(search));
    fields.get(1).setText("95");
    assertEquals(Arrays.asList("Dec is out of range: 95"), messages(search));
    fields.get(1).setText("20");

    // Ticking the box caps the radius at 5.0 arcmin, so the radius of 10 entered above now fails
    // validation.
    limSenBox(search).doClick();
    assertTrue(search.isQueryLimSen());
    assertEquals(Arrays.asList("Radius is larger than the limiting sensitivity maximum of 5.0 arcmin."), messages(search));
    // applyLimSenMaximums lowers the radius to the cap, after which no message is left.
    search.applyLimSenMaximums();
    assertEquals("5.0", fields.get(2).getText());
    assertEquals(new ArrayList<String>(), messages(search));

    // CIRCLE takes the radius in degrees: 5.0 arcmin / 60 = 0.0833 degrees, while RA 2.5 and Dec
    // 20 appear as doubles.
    assertEquals("CONTAINS(POINT('ICRS', master_source.ra, master_source.dec), CIRCLE('ICRS', 2.5, 20.0, "
      + (5.0 / 60.0) + ")) = 1", search.getAdqlString());
    assertEquals(Arrays.asList("master_source"), new ArrayList<String>(search.getItemTablesOfOrigin()));
    List<String> additions = new ArrayList<String>();
    for (QueryItem item : search.getResultSetAdditions())
      additions.add(item.getAdql());
    assertEquals(Arrays.asList("master_source.ra", "master_source.dec"), additions);

    // The cone is also given as a one-row upload table that holds the centre, with the radius and
    // its units kept beside it.
    CrossMatchClientUploadResource centre = search.getUploadResource();
    RowSequence rows = centre.getStarTable().getRowSequence();
    assertTrue(rows.next());
    assertEquals(Arrays.asList(2.5, 20.0), Arrays.asList(rows.getRow()));
    assertFalse(rows.next());
    assertEquals("5.0 arcmin", centre.getRadius() + " " + centre.getRadiusUnits());

    // Saved keys start with pos. and a panel that loads them must give the same ADQL and the same
    // check box state.
    Properties saved = new Properties();
    search.save(saved);
    assertEquals("cone", saved.getProperty("pos.type"));
    assertEquals("2.5", saved.getProperty("pos.cone.ra"));
    PositionSearch loaded = new PositionSearch(comps);
    loaded.load(saved);
    assertEquals(search.getAdqlString(), loaded.getAdqlString());
    assertTrue(loaded.isQueryLimSen());

    // Choosing None leaves the panel empty with no cone search, and the check box is disabled.
    click(loaded, "None");
    assertTrue(loaded.isEmpty());
    assertNull(loaded.getConeSearch());
    assertFalse(limSenBox(loaded).isEnabled());
  }

  @Test
  public void crossmatchLoadsTheTableAndRoundTrips() throws Exception {
    // The CSV file is a test classpath resource; the saved properties name its RA, Dec, id and
    // error columns and the match radius.
    File table = new File(getClass().getResource("/sources.csv").toURI());
    Properties saved = new Properties();
    saved.setProperty("pos.type", "crossmatch");
    saved.setProperty("pos.queryLimSen", "false");
    saved.setProperty("pos.crossmatch.file", table.getPath());
    saved.setProperty("pos.crossmatch.ra", "RA");
    saved.setProperty("pos.crossmatch.dec", "Dec");
    saved.setProperty("pos.crossmatch.id", "Name");
    saved.setProperty("pos.crossmatch.sigma", "pos_err");
    saved.setProperty("pos.crossmatch.sigmaUnits", "arcsec");
    saved.setProperty("pos.crossmatch.radius", "3");
    saved.setProperty("pos.crossmatch.radiusUnits", "arcmin");

    PositionSearch search = new PositionSearch(comps);
    List<PropertyChangeEvent> heard = new ArrayList<PropertyChangeEvent>();
    // Records the change events for the object id column, so the last one can be checked after the
    // load.
    search.setObjIdListener(heard::add);
    search.load(saved);

    assertTrue(search.needsUploadTable());
    assertEquals("Name", heard.get(heard.size() - 1).getNewValue());
    CrossMatchClientUploadResource upload = search.getUploadResource();
    assertEquals(Arrays.asList("RA", "Dec", "Name", "pos_err", "3", "arcmin", "arcsec"),
      Arrays.asList(upload.getRa(), upload.getDec(), upload.getId(), upload.getSigma(),
        upload.getRadius(), upload.getRadiusUnits(), upload.getSigmaUnits()));
    // The sources.csv resource holds three rows.
    assertEquals(3, upload.getStarTable().getRowCount());
    assertEquals(new ArrayList<String>(), messages(search));

    Properties resaved = new Properties();
    search.save(resaved);
    // Saving a search that was just loaded must give back exactly the properties it was loaded
    // from.
    assertEquals(saved, resaved);

    // A path to a file that does not exist must make the load throw LoadCrossMatchException.
    saved.setProperty("pos.crossmatch.file", new File(table.getParentFile(), "missing.csv").getPath());
    try {
      new PositionSearch(comps).load(saved);
      fail("a table that cannot be read must fail the load");
    } catch (LoadCrossMatchException expected) {
    }
  }

  @Test(expected = LoadQueryException.class)
  public void unknownSavedSearchTypeFailsTheLoad() throws Exception {
    Properties saved = new Properties();
    // polygon is not one of the types the panel loads, so the load throws LoadQueryException.
    saved.setProperty("pos.type", "polygon");
    new PositionSearch(comps).load(saved);
  }

  @Test
  public void limitingSensitivityIsOfferedOnlyBeyondVersion1() throws Exception {
    PositionSearch search = new PositionSearch(comps);
    click(search, "Crossmatch");
    assertTrue(limSenBox(search).isEnabled());
    // A catalog built from the first listed release turns the option off for both Cone and
    // Crossmatch; resetCatalog puts the catalog back after the test.
    comps.setCurrentCatalog(new CSCCatalog(comps.getReleaseList().get(0)));
    click(search, "Cone");
    assertFalse(limSenBox(search).isEnabled());
    click(search, "Crossmatch");
    assertFalse(limSenBox(search).isEnabled());
    // With Crossmatch selected the panel has no cone search.
    assertNull(search.getConeSearch());
  }
}
