package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscattributes.CSCCatalog;
import edu.harvard.cda.cscattributes.CSCColumnInfo;
import edu.harvard.cda.cscattributes.ColumnInfo;
import edu.harvard.cda.cscgui.cscview.query.crossmatch.CrossMatchClientUploadResource;
import edu.harvard.cda.cscgui.cscview.results.LSTableModel;
import edu.harvard.cda.cscgui.cscview.results.ValueFormatterTableCellRenderer;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;
import edu.harvard.cda.cscgui.cscview.utils.StilColumnInfoAdapter;
import edu.harvard.cda.cscgui.cscview.utils.TableInfos;
import edu.harvard.cda.cscgui.cscview.utils.TableUtils;
import edu.harvard.cda.cscout.ValueFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.http.HttpEntity;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.xml.sax.SAXException;

import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.votable.TableHandler;
import uk.ac.starlink.votable.VOStarTable;

/**
 * Retrieve results from a limiting sensitivity request. The results are
 * published in chunks of individual rows which are written to the table
 * being used to display results.
 */
public class LoadLSTask extends SwingWorker<Void,Object[]> implements TableHandler {
  // query information
  private String url;
  private CrossMatchClientUploadResource uploadResource;
  private ColumnInfo[] extraColumns;
  private List<String> stcGroups;
  private CSCCatalog catalog;
  // display components
  private CSCComponents comps;
  private JTable table;
  private LSTableModel tableModel;
  private JLabel label;
  // table and column information
  private boolean firstRow;
  private int numUserTableRows;
  private int numMatches;
  private ColumnInfo[] columnInfos;
  /**
   * Constructs a task for loading the results of a limiting sensitivity request.
   * 
   * @param url the url for the request
   * @param uploadResource the upload resource for the user table
   * @param extraColumns column descriptions for computed columns
   * @param comps display components
   * @param table table on which to display results
   * @param tableModel table model for the table
   * @param label results label for the table
   */
  public LoadLSTask(String url, CrossMatchClientUploadResource uploadResource, 
		  ColumnInfo[] extraColumns, CSCComponents comps, JTable table, LSTableModel tableModel, JLabel label) {
    this.url = url;
    this.uploadResource = uploadResource;
    this.extraColumns = extraColumns;
    // The response handler gets this same list in createResponseHandler, and startTable reads it
    // by column index, so it must hold one entry per result column by then.
    stcGroups = new ArrayList<String>();
    // The catalog is captured once here, and createRequestEntity and startTable use this value.
    catalog = comps.getCurrentCatalog();
    this.comps = comps;
    this.table = table;
    this.tableModel = tableModel;
    this.label = label;
    // While true, the next process call rebuilds the model's columns and renderers before adding
    // rows.
    firstRow = true;
  }
  /**
   * Performs task in the background.
   */
  protected Void doInBackground() throws Exception {
    // Each task uses its own client, closed in the finally block even when execute throws.
    CloseableHttpClient httpclient = HttpClients.createDefault();
    try {
      HttpPost httpPost = new HttpPost(url);
      httpPost.addHeader("User-Agent", "CSCview");
      httpPost.setEntity(createRequestEntity());
      ResponseHandler<Void> responseHandler = createResponseHandler();
      // The handler is given this task as its TableHandler, so startTable and rowData are called
      // while the response is being read, off the event thread.
      httpclient.execute(httpPost, responseHandler);
    } finally {
      try {
        httpclient.close();
      } catch (IOException ex) {
        // A close failure is only logged, so it cannot replace an exception from execute.
        System.out.println("Can't close httpclient: " + ex);
      }
    }
    return null;
  }
  /**
   * Updates the row object data. 
   */
  protected void process(List<Object[]> rows) {
    try {
      if (firstRow) {
        // Clears rows left from an earlier load before the columns are replaced.
        tableModel.setRowCount(0);
        tableModel.setColumnCount(columnInfos.length);
        tableModel.setColumnIdentifiers(columnInfos);
        // Formatters are taken after the identifiers are set, so they match the new columns.
        ValueFormatter[] valueFormatters = new ValueFormatter[columnInfos.length];
        for (int columnIndex = 0; columnIndex < valueFormatters.length; columnIndex++) {
          valueFormatters[columnIndex] = tableModel.getValueFormatter(columnIndex);
        }
        table.setDefaultRenderer(Object.class, new ValueFormatterTableCellRenderer(valueFormatters));
        // done() calls getRowSorter(), which is only non-null once this sorter exists.
        table.setAutoCreateRowSorter(true);
       }
      for (Object[] row : rows) {
        tableModel.addRow(row);
      }
      // Cleared only after setup and rows succeed. If setup throws, the next batch tries it again.
      if (firstRow) {
        firstRow = false;
      }
      // update number of rows in the table
      StringBuilder sb = new StringBuilder();
      // With 40 rows loaded and numMatches 120 this reads "40 of 120 rows returned". The plural is
      // used only when numMatches exceeds 1. numMatches stays 0 if the server omitted the count
      // parameters.
      sb.append(tableModel.getRowCount())
        .append(" of ")
        .append(numMatches)
        .append(" row")
        .append(1 < numMatches ? "s" : "")
        .append(" returned");
      if (isCancelled()) {
        sb.append(", remaining rows canceled");
      }
      label.setText(sb.toString());
    } catch (Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(null, "error adding rows", "error", JOptionPane.ERROR_MESSAGE);
    }
  }
  /**
   * Initializes table column widths when task is complete.
   */
  protected void done() {
    try {
      // get() rethrows a background failure as ExecutionException, or throws CancellationException
      // after cancel. Either way, sorting and sizing are skipped.
      get();
      // A load that returned no rows still replaces the earlier rows and columns, and its count.
      if (firstRow && null != columnInfos)
        process(Collections.<Object[]>emptyList());
      // Sorts ascending on the first column by default. A table that never got a result table has
      // no sorter, so there is nothing to sort.
      if (null != table.getRowSorter())
        table.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(0,SortOrder.ASCENDING)));
      TableUtils.initColumnSizes(table);
      TableColumnModel columnModel = table.getColumnModel();
      for (int columnIndex = 0; columnIndex < columnModel.getColumnCount(); columnIndex++) {
        TableColumn column = columnModel.getColumn(columnIndex);
        // Pins each column's maximum to the preferred width computed just above.
        column.setMaxWidth(column.getPreferredWidth());
      }
    } catch (Exception ex) {
      // A cancelled load ends quietly, without a dialog.
      if (!isCancelled()) {
        // The cause carries the real message, since the ExecutionException only wraps it.
        Throwable cause = ex.getCause();
        JOptionPane.showMessageDialog(null, "error loading limiting sensitivity results: " + (null != cause ? cause.getMessage() : ex.getMessage()), "error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  /**
   * Creates requests entity for producing upload table.
   * 
   * @return http request entity
   */
  protected HttpEntity createRequestEntity() {
    String version = null;
    // Only catalog types 0 and 2 are accepted. Any other type throws inside doInBackground before
    // anything is sent, and done() shows it as an error.
    switch (catalog.getCatalogType()) {
      case 0:
        version = "current";
        break;
      case 2:
        version = catalog.getPackageRequestVersion();
        break;
      default:
        throw new IllegalArgumentException("unsupported catalog type: " 
                                           + catalog.getCatalogType());
    }
    // RESPONSEFORMAT is votable because the response is parsed as a VOTable through this task's
    // TableHandler callbacks.
    MultipartEntityBuilder builder = MultipartEntityBuilder.create()
      .addTextBody("RA", uploadResource.getRa())
      .addTextBody("DEC", uploadResource.getDec())
      .addTextBody("SR", uploadResource.getRadius())
      .addTextBody("SR_UNITS", uploadResource.getRadiusUnits())
      .addTextBody("RESPONSEFORMAT", "votable") 
      .addTextBody("version", version);
    // ID is sent only when the upload resource has one.
    if (uploadResource.getId() != null) {
      builder = builder.addTextBody("ID", uploadResource.getId());
    }
    return builder.addPart("file", new UploadResourceContentBody(uploadResource))
      .build();
  }
  /**
   * Creates response handler for retrieving upload table.
   * 
   * @return http response handler
   */
  protected ResponseHandler<Void> createResponseHandler() {
    return new VOTableResponseHandler(this, stcGroups);
  }
  /**
   * Saves table metadata. Not necessarily called before any rowData callbacks are
   * invoked.
   * 
   * @param metadata metadata for the table
   */   
  public void startTable(StarTable metadata) throws SAXException {
    // obtain catalog column descriptions, keyed by table and column name
    Map<String, Map<String,ColumnInfo>> tables = TableInfos.toMap(comps.getTableInfo(catalog));
    
    try {
      // obtain row count of user table and row count of matches
      DescribedValue numUserTableRowsDescribedValue = metadata.getParameterByName("userTableRowCount");
      DescribedValue numMatchesDescribedValue = metadata.getParameterByName("distinctUserTableMatches");
      // Both parameters must be present, or the counts keep their earlier values (0 on a fresh
      // task). A value that is not an Integer throws ClassCastException, which the catch below
      // prints.
      if (null != numUserTableRowsDescribedValue && null != numMatchesDescribedValue) {
        numUserTableRows = (Integer) numUserTableRowsDescribedValue.getValue();
        numMatches = (Integer) numMatchesDescribedValue.getValue();
      }
      // obtain column infos
      int columnCount = metadata.getColumnCount();
      columnInfos = new ColumnInfo[columnCount];
      for (int index = 0; index < columnCount; index++) {
        uk.ac.starlink.table.ColumnInfo columnInfo = metadata.getColumnInfo(index);
        String name = columnInfo.getName();
        // "src.ra" gives origin table "src" and name "ra". "a.src.ra" gives origin "src" and name
        // "ra". Any other form keeps the full name and a null origin, so no catalog lookup
        // matches.
        String[] tokens = name.split("\\.");
        String tableOfOrigin = null;
        if (tokens.length == 2) {
          tableOfOrigin = tokens[0];
          // The column is renamed to its bare name, which the lookup below and the table display
          // use.
          columnInfo.setName(tokens[1]);
          name = tokens[1];
        } else if (tokens.length == 3) {
          tableOfOrigin = tokens[1];
          columnInfo.setName(tokens[2]);
          name = tokens[2];
        }
        Map<String,ColumnInfo> cscColumnInfos = tables.get(tableOfOrigin);
        if (null != cscColumnInfos) {
          ColumnInfo cscColumnInfo = cscColumnInfos.get(columnInfo.getName());
          // A precision is attached only when the catalog defines one for that column.
          if (null != cscColumnInfo && null != cscColumnInfo.getPrecision()) {
            columnInfo.setAuxDatum(new DescribedValue(VOStarTable.PRECISION_INFO,cscColumnInfo.getPrecision()));
          }
        }
        columnInfos[index] = new StilColumnInfoAdapter(columnInfo, stcGroups.get(index), tableOfOrigin);
        
        // check if computed column and set values
        if (null == columnInfo.getDescription()) {
          for (int extraIndex = 0; extraIndex < extraColumns.length; extraIndex++) {
            if (extraColumns[extraIndex].getName().equals(name)) {
              Class contentClass = extraColumns[extraIndex].getContentClass();
              // Only Integer and Double content classes get an SQL type. Any other class gets
              // null.
              String sqlDataType = null;
              if (Integer.class.equals(contentClass)) {
                sqlDataType = "int";
              } else if (Double.class.equals(contentClass)) {
                sqlDataType = "double precision";
              }
              columnInfos[index] = new CSCColumnInfo(extraColumns[extraIndex].getName(),
                                                     extraColumns[extraIndex].getTableOfOrigin(),
                                                     sqlDataType,
                                                     extraColumns[extraIndex].getUnitString(),
                                                     extraColumns[extraIndex].getDescription(),
                                                     extraColumns[extraIndex].getUcd(),
                                                     extraColumns[extraIndex].getPrecision(),
                                                     extraColumns[extraIndex].getWidth(),
                                                     extraColumns[extraIndex].getUtype(),
                                                     extraColumns[extraIndex].getStcGroup());
              // Stops at the first extra column with a matching name.
              extraIndex = extraColumns.length;
            }
          }
        }
      }
    } catch (RuntimeException ex) {
      ex.printStackTrace();
    }
  }
  /**
   * End table notification.
   */
  public void endTable() throws SAXException {
  }
  /**
   * Row data notification.
   * 
   * @param row row data from a stream
   */
  public void rowData(Object[] row) throws SAXException {
    if (!isCancelled()) { 
      publish(new Object[][] { row });
    }
  }
  
}
