/*
 * Reads an HTTP response body as an image, failing with HttpResponseException for statuses of 400
 * or above after copying the body to standard error.
 */
package edu.harvard.cda.cscgui.cscview.task;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public class BufferedImageResponseHandler implements ResponseHandler<BufferedImage> {

  @Override
  public BufferedImage handleResponse(HttpResponse response) throws ClientProtocolException,
      IOException {
    BufferedImage bufferedImage = null;
    // Stays null if the status check throws, so the finally block closes only a stream that was
    // actually opened.
    InputStream content = null;
    try {
      StatusLine statusLine = response.getStatusLine();
      System.err.println(statusLine.toString());
      if (HttpStatus.SC_BAD_REQUEST <= statusLine.getStatusCode()) {
        response.getEntity().writeTo(System.err);
        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
      }

      HttpEntity entity = response.getEntity();

      content = entity.getContent();
      // ImageIO.read returns null when no installed reader recognizes the bytes, so callers get
      // null rather than an exception.
      bufferedImage = ImageIO.read(content);
    } finally {
      if (content != null) {
        try {
          content.close();
        } catch (IOException ex) {
          // A failure while closing is only printed, so it never replaces the decoded image or an
          // earlier exception.
          ex.printStackTrace();
        }
      }
    }

    return bufferedImage;
  }
}
