package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscgui.cscview.dialog.DownloadManagerItem;
import edu.harvard.cda.cscgui.cscview.dialog.DownloadManagerItemOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

/**
 * <p>RetrievePackageResponseHandler writes the response entity, which is the 
 * data product, to an output stream.</p>
 */
public class RetrievePackageResponseHandler implements ResponseHandler<Void> {
  // task
  private SwingWorker worker;
  // download item
  private DownloadManagerItem downloadManagerItem;
  // requested file
  private File requestedFile;
  /**
   * <p>Constructs a package response handler.</p>
   * 
   * @param worker the swing worker task
   * @param downloadManagerItem the item to update in the download manager dialog
   * @param requestedFile the file to write the data product to
   */
  public RetrievePackageResponseHandler(SwingWorker worker, DownloadManagerItem downloadManagerItem, File requestedFile) {
    this.worker = worker;
    this.downloadManagerItem = downloadManagerItem;
    this.requestedFile = requestedFile;
  }
  /**
   * <p>Reads the http entity and write it to a file.</p>
   * 
   * @param response the response from the request for a product
   */
  public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
    // Both start as null so the finally block closes only what was actually opened.
    DownloadManagerItemOutputStream out = null;
    InputStream content = null;
    try {
      // verify response
      StatusLine statusLine = response.getStatusLine();
      System.err.println(statusLine.toString());
      // This check runs before the file is opened, so an error response leaves the requested file
      // untouched.
      if (HttpStatus.SC_BAD_REQUEST <= statusLine.getStatusCode()) {
        response.getEntity().writeTo(System.err);
        throw new HttpResponseException(statusLine.getStatusCode(), 
                                        statusLine.getReasonPhrase());
      }
      // read entity and dump it into the requested file
      HttpEntity entity = response.getEntity();
      content = entity.getContent();
      // FileOutputStream truncates an existing file. The download item wraps the stream so it sees
      // every write.
      out = new DownloadManagerItemOutputStream(new FileOutputStream(requestedFile), 
                                                downloadManagerItem);
      byte[] buffer = new byte[1024];
      int amountRead;
      // A read into a non-empty buffer returns at least 1 byte or -1, so "> 0" stops only at end
      // of stream. After cancel, bytes are read and dropped.
      while ((amountRead = content.read(buffer, 0, buffer.length)) > 0) {
        if (!worker.isCancelled()) {
          out.write(buffer, 0, amountRead);
        }
      }
    } finally {
      if (null != out) {
        // Close failures are printed so that the other stream still gets closed.
        try {
          out.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      if (null != content) {
        try {
          content.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    return null;
  }

}
