/*
 * Sends a catalog query to the server's getProperties endpoint on a background thread and streams
 * the reply straight into the chosen file. The constructor reads the display preferences and the
 * current catalog once, so later preference changes do not affect a running task. doInBackground
 * registers the file with the download manager, builds either a form-encoded body or, when a
 * cross-match table is supplied, a multipart body, posts it, and hands the response to
 * OutputStreamResponseHandler. The download item is marked finished or errored, and user feedback
 * is posted to the event thread with invokeLater.
 */
package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscattributes.CSCCatalog;
import edu.harvard.cda.cscattributes.ColumnInfo;
import edu.harvard.cda.cscgui.cscview.dialog.DownloadManagerItem;
import edu.harvard.cda.cscgui.cscview.dialog.DownloadManagerItemOutputStream;
import edu.harvard.cda.cscgui.cscview.query.crossmatch.CrossMatchClientUploadResource;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.votable.VOTableWriter;


/**
 * Runs a catalog query on the server and saves the results in the requested
 * format to a file tracked by the DownloadManager.
 */ 

public class SaveCatQueryResultsTask extends SwingWorker<Void, Void> {

    String query;
    /**
     * These three preference values are sent only with the form-encoded request; getProperty
     * yields null when a key is absent.
     */
    String coordFormat;
    String floatFormat;
    String nullAppearance;
    /**
     * Server format code: the two display names are mapped to "txt" and "votable", and any other
     * name is passed through unchanged, for example "FITS" stays "FITS".
     */
    String outputFormat;
    File outfile;

    /**
     * Supplies column metadata that addExtraColumnInfo uses to fill in result columns that lack a
     * description.
     */
    ColumnInfo[] extraColumns;
	/*
	 * Catalog to query.
	 */
	CSCCatalog catalog;
    CSCComponents comps;
    /**
     * Null selects the plain form-encoded request; non-null selects the multipart cross-match
     * upload.
     */
    CrossMatchClientUploadResource uploadResource;
    String jobId;

    public SaveCatQueryResultsTask(String query, ColumnInfo[] extraColumns, File outfile, String format, CSCComponents comps, CrossMatchClientUploadResource uploadResource) {

        this.query = query;
        Properties displayProperties = comps.getCSCPreferences().getDisplayProperties();
        coordFormat = displayProperties.getProperty("coordFormat");
        floatFormat = displayProperties.getProperty("floatFormat");
        nullAppearance = displayProperties.getProperty("nullAppearance");
        if ("Tab Separated Values".equals(format)) {
            outputFormat = "txt";
        } else if ("VOTable TABLEDATA".equals(format)) {
            outputFormat = "votable";
        } else {
            outputFormat = format;
        }
        this.extraColumns = extraColumns;
		this.catalog = comps.getCurrentCatalog();
        this.comps = comps;
        this.outfile = outfile;
        this.uploadResource = uploadResource;
    }

    @Override
    public Void doInBackground() {

       // Kept null until the file is opened, so the finally block can tell whether there is a
       // stream to close.
       OutputStream out = null;

       DownloadManagerItem item = null;
       try {
           // If the download item cannot be created, the task reports the error and returns before
           // any HTTP client exists.
           item = new DownloadManagerItem(comps.getDownloadManager(), outfile);
       } catch (IOException ex) {
           SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
	     "I/O error writing to file.",
	     "I/O error", JOptionPane.ERROR_MESSAGE));
           System.out.println(ex.toString());
           return null;
       }

       // create HTTPClient
       CloseableHttpClient httpClient = HttpClients.createDefault();
       // Stays null if execute is never reached; closeQuietly in the finally block accepts null.
       CloseableHttpResponse httpResponse = null;
       // create HttpPost
System.err.println("serverURLBase: " + comps.getAppProperties().getProperty("serverURLBase"));
       HttpPost httpPost = new HttpPost(comps.getAppProperties().getProperty("serverURLBase")+"/csccli/getProperties");
       httpPost.addHeader("User-Agent", "CSCview");

       try {
           HttpEntity httpRequestEntity = null;

           String version = null;
           // Type 0 asks for the "current" version and type 2 for the catalog's package request
           // version. Any other type throws, and the generic Exception handler reports it as an
           // unknown error.
           switch(catalog.getCatalogType()) {
              case 0:
                 version = "current";
                 break;
              case 2:
                 version = catalog.getPackageRequestVersion();
                 break;
              default:
                 throw new IllegalArgumentException("unsupported catalog type: " + catalog.getCatalogType());
           }

           if (uploadResource==null) {

               // build the form entity for httpPost
               List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
               nameValuePairs.add(new BasicNameValuePair("query", query));
               nameValuePairs.add(new BasicNameValuePair("coordFormat", coordFormat));
               nameValuePairs.add(new BasicNameValuePair("floatFormat", floatFormat));
               nameValuePairs.add(new BasicNameValuePair("nullAppearance", nullAppearance));
               System.out.println("outputFormat: " + outputFormat);
               nameValuePairs.add(new BasicNameValuePair("outputFormat", outputFormat));
               nameValuePairs.add(new BasicNameValuePair("version", version));

               httpRequestEntity = new UrlEncodedFormEntity(nameValuePairs);

           } else {

               // The multipart form fixes coordFormat to "decimal" instead of the preference and
               // sends no floatFormat or nullAppearance. The UPLOAD value refers to table1, which
               // is the filename given to the uploaded part below.
               MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .addTextBody("query", query)
                .addTextBody("outputFormat", outputFormat)
                .addTextBody("coordFormat", "decimal")
                .addTextBody("tableOfOrigin", "true")
                .addTextBody("version", version)
                .addTextBody("UPLOAD", "user_table,param:table1")
                .addTextBody("RA", uploadResource.getRa())
                .addTextBody("DEC", uploadResource.getDec())
                .addTextBody("SR", uploadResource.getRadius())
                .addTextBody("SR_UNITS", uploadResource.getRadiusUnits())
                .addTextBody("SIGMA_UNITS", uploadResource.getSigmaUnits());

               // ID, SIGMA and COORDSYS are optional and are added only when the resource provides
               // them.
               if (uploadResource.getId()!=null) {
                   builder = builder.addTextBody("ID", uploadResource.getId());
               }
               if (uploadResource.getSigma()!=null) {
                   builder = builder.addTextBody("SIGMA", uploadResource.getSigma());
               }
               if (uploadResource.getCoordSys()!=null) {
                   builder = builder.addTextBody("COORDSYS", uploadResource.getCoordSys());
               }

// The table is serialized to VOTable only when the entity is written to the connection, so it is
// never held as a separate byte buffer.
httpRequestEntity = builder.addPart("name", new AbstractContentBody(ContentType.TEXT_XML ) {  
  @Override  
  public String getFilename() {  
    return "table1";  
  }  

  @Override  
  public void writeTo(OutputStream outputStream) throws IOException {  
    StarTable starTable = uploadResource.getStarTable();  
    VOTableWriter voTableWriter = new VOTableWriter();  
    voTableWriter.writeStarTable(starTable, outputStream);  
  }  

  @Override  
  public String getCharset() {  
    return "us-ascii";  
  }  
  @Override  
  public String getTransferEncoding() {  
    return "7bit";  
  }  
  @Override  
  public long getContentLength() {  
    // -1 marks the length as unknown, so the multipart entity reports no fixed length.
    return -1;  
  }  
}).build();  

           }
           httpPost.setEntity(httpRequestEntity);
           httpResponse = httpClient.execute(httpPost);
           // The output file is opened only after execute returns, so a request that fails before
           // a response does not open a stream to the file.
           out = new DownloadManagerItemOutputStream(new FileOutputStream(outfile), item);
           OutputStreamResponseHandler outputStreamResponseHandler = new OutputStreamResponseHandler(this, out);
           outputStreamResponseHandler.handleResponse(httpResponse);

            out.close();
            // Marks the download complete only after every byte has been written and the stream
            // closed.
            item.finish();

        } catch (ClientProtocolException ex) {
            item.error();
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, 
	        "The query could not be run on the catalog.  Try running" + 
		" the query again without 'Save results to file' option for" +
		" more information.", 
		"Query error", JOptionPane.ERROR_MESSAGE));
            System.out.println(ex.toString());

        } catch (IOException ex) {

            // A stopped download also surfaces as an IOException. In that case the task returns
            // quietly without an error dialog, and the finally block still runs.
            if (item.isStopped()) {
	       return null;
            }
            item.error();
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, 
	        "I/O error writing to file " + outfile, 
	        "I/O error", JOptionPane.ERROR_MESSAGE));
            System.out.println(ex.toString());

        } catch (Exception ex) {

            item.error();
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, 
	        "Unknown error writing to file " + outfile,
	        "Unknown error", JOptionPane.ERROR_MESSAGE));
            System.out.println(ex.toString());
ex.printStackTrace(System.out);

        } finally {

            // Runs on every path so the file handle and the connection are released. A failure to
            // close is ignored.
            if (out!=null) {
               try {
                 out.close();
                 out = null;
               } catch( IOException ioe2 ) { }
            }
            HttpClientUtils.closeQuietly(httpResponse);
            HttpClientUtils.closeQuietly(httpClient);

        } // end try

        return null;
    } // end doInBackground

    /**
     * Returns an array the same length as resultsColInfo. Each entry with a null description is
     * replaced by the first extra column of the same name, and entries with no match are kept. For
     * example, a result column "flux" with no description becomes the extra column named "flux".
     */
    private ColumnInfo[] addExtraColumnInfo(ColumnInfo[] resultsColInfo, ColumnInfo[] extraColumns) throws RemoteException {

        ColumnInfo[] newColumnInfo = new ColumnInfo[resultsColInfo.length];
        int colCount = resultsColInfo.length;
        for (int ind=0; ind<colCount; ind++) {
            newColumnInfo[ind] = resultsColInfo[ind];
            if (resultsColInfo[ind].getDescription()==null) {
                // find column info in extra columns
                for (int extraIndex=0; extraIndex<extraColumns.length; extraIndex++) {
                    if (extraColumns[extraIndex].getName().equals(resultsColInfo[ind].getName())) {
                        newColumnInfo[ind] = extraColumns[extraIndex];
                        break;
                    }
                }
            }
        }
        return newColumnInfo;
    }


    /**
     * Empty, because all user feedback is posted from doInBackground itself.
     */
    @Override
    public void done() {

    } // end done
}
