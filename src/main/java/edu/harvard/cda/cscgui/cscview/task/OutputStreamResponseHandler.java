package edu.harvard.cda.cscgui.cscview.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

/**
 * <p>OutputStreamResponseHandler writes the response entity into the assigned
 * output stream.</p>
 */
public class OutputStreamResponseHandler implements ResponseHandler<Void> {
  // task
  private SwingWorker worker;
  // output stream
  private OutputStream outputStream;
  /**
   * <p>Constructs an output stream response handler.</p>
   * 
   * @param worker the swing worker task
   * @param outputStream the outputStream to write the response entity to
   */
  public OutputStreamResponseHandler(SwingWorker worker, OutputStream outputStream) {
    this.worker = worker;
    this.outputStream = outputStream;
  }
  /**
   * <p>Reads the http entity and write it to the assigned output stream.</p>
   * 
   * @param response the http response
   */
  public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
    // verify response
    StatusLine statusLine = response.getStatusLine();
    // The status line is always logged. A status of 400 or higher copies the error body to stderr,
    // then throws with the status code so callers can check it.
    System.err.println(statusLine.toString());
    if (HttpStatus.SC_BAD_REQUEST <= statusLine.getStatusCode()) {
      response.getEntity().writeTo(System.err);
      throw new HttpResponseException(statusLine.getStatusCode(), 
                                      statusLine.getReasonPhrase());
    }
    // read entity and dump it into the assigned output stream
    HttpEntity entity = response.getEntity();
    InputStream content = entity.getContent();
    try {
      int nread = -1;
      byte[] buffer = new byte[1024];
      // After cancel, the loop still reads to the end of the entity but discards the bytes.
      while ((nread = content.read(buffer, 0, buffer.length)) != -1) {
        if (!worker.isCancelled()) {
          outputStream.write(buffer, 0, nread);
        }
      }
    } finally {
      // Only the input is closed here. The output stream is owned by the caller and left open.
      content.close();
    }
    return null;
  }

}
