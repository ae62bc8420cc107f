/*
 * Runs the query tasks with the shared components and the catalog server that TestSupport starts.
 * It covers saving query results as tab-separated values and as a VOTable, a query joined with an
 * uploaded table, and a query the server rejects. It also covers loading limiting-sensitivity
 * results into a table and turning a plain-text HTTP error into an exception message. Each task is
 * started with execute, then closeDialogsUntil waits for it and closes and collects any message
 * dialog, so an empty list means none was shown. Save outcomes are read from the state label that
 * the download manager shows for each output file.
 */
package edu.harvard.cda.cscgui.cscview.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import catalogserver.CatalogServer;

import edu.harvard.cda.cscattributes.ColumnInfo;
import edu.harvard.cda.cscgui.cscview.TestSupport;
import edu.harvard.cda.cscgui.cscview.query.crossmatch.CrossMatchClientUploadResource;
import edu.harvard.cda.cscgui.cscview.results.LSTableModel;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StarTableFactory;

public class CatalogQueryTasksTest {
  private static CSCComponents comps;

  /**
   * Each test gets a new empty directory for its output files, removed after the test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void startUp() throws Exception {
    comps = TestSupport.sharedComponents();
  }

  private static CrossMatchClientUploadResource upload(String radius, String radiusUnits) throws Exception {
    // The true flag asks STIL for random-access tables. The table has RA, Dec and Name columns,
    // and the caller gives the match radius and its units.
    StarTable table = new StarTableFactory(true).makeStarTable(CatalogQueryTasksTest.class.getResource("/sources.csv").getPath());
    return new CrossMatchClientUploadResource("RA", "Dec", radius, radiusUnits, "arcsec", "Name", null, null, table);
  }

  /** Runs a save and gives the dialogs that it shows. */
  private static List<String> save(String query, File outfile, String format, CrossMatchClientUploadResource upload) throws Exception {
    // No column metadata is passed, and upload is null for queries that do not use an uploaded
    // table.
    SaveCatQueryResultsTask task = new SaveCatQueryResultsTask(query, new ColumnInfo[0], outfile, format, comps, upload);
    task.execute();
    return TestSupport.closeDialogsUntil(task::isDone);
  }

  @Test
  public void savesTheResultsAsTabSeparatedValuesAndAsVOTable() throws Exception {
    String query = "SELECT name, flux_aper_b FROM master_source WHERE dec > 0 ORDER BY name";
    File text = new File(folder.getRoot(), "results.tsv");
    // The expected lines show the TSV layout: a header of column names, tab-separated values, and
    // NULL for an empty cell. The ORDER BY fixes the row order.
    assertEquals(new ArrayList<String>(), save(query, text, "Tab Separated Values", null));
    assertEquals(Arrays.asList("name\tflux_aper_b", "J001000.0+200000\t1.25E-14", "J001000.1+200010\t3.5E-15",
      "J001001.0+200100\tNULL"), Files.readAllLines(text.toPath()));
    // The download manager lists the file under its canonical path and shows finished once the
    // save is done.
    assertEquals("finished", TestSupport.itemState(comps.getDownloadManager(), text));

    File votable = new File(folder.getRoot(), "results.vot");
    assertEquals(new ArrayList<String>(), save(query, votable, "VOTable TABLEDATA", null));
    // STIL reads the file back as a VOTable to check the row count and the first column name.
    StarTable table = new StarTableFactory().makeStarTable(votable.getPath(), "votable");
    assertEquals(3, table.getRowCount());
    assertEquals("name", table.getColumnInfo(0).getName());
    assertEquals("finished", TestSupport.itemState(comps.getDownloadManager(), votable));
  }

  @Test
  public void savesAQueryJoinedWithTheUploadedTable() throws Exception {
    File text = new File(folder.getRoot(), "matches.tsv");
    // user_table is the name the query uses for the uploaded rows. The join keeps pairs whose RA
    // differs by under 0.01, which gives three matches for first and one for second.
    assertEquals(new ArrayList<String>(), save("SELECT u.name, m.name AS source FROM user_table u JOIN master_source m"
      + " ON ABS(m.ra - u.ra) < 0.01 ORDER BY u.name, m.name", text, "Tab Separated Values", upload("3", "arcsec")));
    assertEquals(Arrays.asList("name\tsource", "first\tJ001000.0+200000", "first\tJ001000.1+200010",
      "first\tJ001001.0+200100", "second\tJ120000.0-300000"), Files.readAllLines(text.toPath()));
  }

  @Test
  public void aRejectedQueryMarksTheItemInError() throws Exception {
    File text = new File(folder.getRoot(), "rejected.tsv");
    // A query the server cannot run shows exactly one dialog and leaves the item in the error
    // state.
    List<String> dialogs = save("SELECT nothing FROM nowhere", text, "Tab Separated Values", null);
    assertEquals(1, dialogs.size());
    assertEquals("error", TestSupport.itemState(comps.getDownloadManager(), text));
  }

  @Test
  public void limitingSensitivityFillsTheTable() throws Exception {
    JTable table = new JTable();
    // The anonymous subclass exposes the protected columnIdentifiers list, which holds ColumnInfo
    // objects here, so each column's metadata can be read.
    var model = new LSTableModel() {
      ColumnInfo columnInfo(int column) {
        return (ColumnInfo) columnIdentifiers.get(column);
      }
    };
    table.setModel(model);
    JLabel label = new JLabel();
    // The task sends the upload with a 2 arcmin radius to the server's limiting-sensitivity path,
    // then fills model with the rows and label with the count.
    LoadLSTask task = new LoadLSTask(comps.getAppProperties().getProperty("serverURLBase") + CatalogServer.LIMITING_SENSITIVITY_PATH,
      upload("2", "arcmin"), new ColumnInfo[0], comps, table, model, label);
    task.execute();
    // isDone alone is not waited for: the condition also needs a row sorter with sort keys on the
    // table, since these can be set after the task is done.
    assertEquals(new ArrayList<String>(), TestSupport.closeDialogsUntil(() -> task.isDone() && table.getRowSorter() != null
      && !table.getRowSorter().getSortKeys().isEmpty()));

    assertEquals("3 of 3 rows returned", label.getText());
    List<String> names = new ArrayList<String>();
    for (int column = 0; column < model.getColumnCount(); column++)
      names.add(model.getColumnName(column));
    // The result columns are the upload's RA, Dec and Name followed by the server's lim_sens_b.
    assertEquals(Arrays.asList("RA", "Dec", "Name", "lim_sens_b"), names);
    ColumnInfo ra = model.columnInfo(0);
    // Upload columns report user_table as their origin and position as their STC group, with no
    // precision. The server column reports lim_sens, no STC group and precision E3.
    assertEquals(Arrays.asList("user_table", "position"), Arrays.asList(ra.getTableOfOrigin(), ra.getStcGroup()));
    assertNull(ra.getPrecision());
    ColumnInfo sensitivity = model.columnInfo(3);
    assertEquals(Arrays.asList("lim_sens", null, "E3"),
      Arrays.asList(sensitivity.getTableOfOrigin(), sensitivity.getStcGroup(), sensitivity.getPrecision()));

    // Rows are sorted ascending on the first column, so model row 0 is mapped to its view index
    // before its cell is rendered.
    assertEquals(Collections.singletonList(new RowSorter.SortKey(0, SortOrder.ASCENDING)), table.getRowSorter().getSortKeys());
    int first = table.convertRowIndexToView(0);
    JLabel cell = (JLabel) table.prepareRenderer(table.getCellRenderer(first, 3), first, 3);
    assertEquals("1.88e-16", cell.getText());
    // The widths are fixed once the table is filled: each column's preferred width equals its
    // maximum width.
    for (int column = 0; column < table.getColumnCount(); column++) {
      TableColumn tableColumn = table.getColumnModel().getColumn(column);
      assertEquals(tableColumn.getPreferredWidth(), tableColumn.getMaxWidth());
    }
  }

  @Test
  public void limitingSensitivityWithNoMatchEmptiesTheTableWithoutAnError() throws Exception {
    // A one-row table whose single source, far, gets no match from the server.
    File far = folder.newFile("far.csv");
    Files.write(far.toPath(), Arrays.asList("Name,RA,Dec,pos_err", "far,10.0,-10.0,0.5"));
    StarTable sources = new StarTableFactory(true).makeStarTable(far.getPath());
    LSTableModel model = new LSTableModel();
    // An earlier column and row are put in first, so the test can see that the task replaces them.
    model.addColumn("earlier", new Object[] { "row" });
    JTable table = new JTable(model);
    JLabel label = new JLabel("1 of 1 row returned");
    LoadLSTask task = new LoadLSTask(comps.getAppProperties().getProperty("serverURLBase") + CatalogServer.LIMITING_SENSITIVITY_PATH,
      new CrossMatchClientUploadResource("RA", "Dec", "2", "arcmin", "arcsec", "Name", null, null, sources),
      new ColumnInfo[0], comps, table, model, label);
    task.execute();
    assertEquals(new ArrayList<String>(), TestSupport.closeDialogsUntil(() -> task.isDone() && table.getRowSorter() != null
      && !table.getRowSorter().getSortKeys().isEmpty()));
    // With no match the model has zero rows and four columns, the label reads 0 of 0 row returned,
    // and no dialog is shown.
    assertEquals(Arrays.asList(0, 4, "0 of 0 row returned"), Arrays.asList(model.getRowCount(), model.getColumnCount(), label.getText()));
  }

  @Test
  public void aTextErrorFromTheServerBecomesTheMessage() throws Exception {
    // A hand-built 400 response with a plain-text body plays the part of the server error.
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 400, "Bad Request");
    response.setHeader("Content-Type", "text/plain");
    response.setEntity(new StringEntity("Unknown SR_UNITS parsec"));
    try {
      new VOTableResponseHandler(null, new ArrayList<String>()).handleResponse(response);
      fail("a status of 400 must throw");
    } catch (HttpResponseException expected) {
      // The message is compared after removing the status prefix that can lead it, so only the
      // body text has to match.
      assertEquals("Unknown SR_UNITS parsec", expected.getMessage().replaceFirst("^status code: 400, reason phrase: ", ""));
    }
  }
}
