/*
 * Turns an HTTP response holding a JSON array of archive file descriptions into a list of
 * ArchiveBrowseOutput beans. handleResponse rejects error statuses, then streams the array and
 * hands each element to readArchiveBrowseOutput, which fills one bean field by field. The
 * SwingWorker given to the constructor is checked between array elements, so a cancelled task
 * stops building beans but still reads the array to its end.
 */
package edu.harvard.cda.cscgui.cscview.task;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import edu.harvard.cda.cscattributes.ArchiveBrowseOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public class ArchiveBrowseOutputResponseHandler implements ResponseHandler<List<ArchiveBrowseOutput>> {

  /**
   * Only its isCancelled flag is read; after cancellation the beans built so far are still
   * returned, giving a partial list rather than an exception.
   */
  private SwingWorker worker;

  public ArchiveBrowseOutputResponseHandler(SwingWorker worker) {
    this.worker = worker;
  }

  @Override
  public List<ArchiveBrowseOutput> handleResponse(HttpResponse response)
      throws ClientProtocolException, IOException {
    List<ArchiveBrowseOutput> archiveBrowseOutputs = new ArrayList<ArchiveBrowseOutput>();
    StatusLine statusLine = response.getStatusLine();
    System.err.println(statusLine.toString());
    // Any status of 400 or above copies the body to standard error and fails with that code and
    // reason; every lower status goes on to parsing.
    if (HttpStatus.SC_BAD_REQUEST <= statusLine.getStatusCode()) {
      response.getEntity().writeTo(System.err);
      throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }
    HttpEntity entity = response.getEntity();
    InputStream content = entity.getContent();

    try {
      // The body is always decoded as UTF-8, whatever charset the response declares.
      JsonReader jsonReader = new JsonReader(new InputStreamReader(content, StandardCharsets.UTF_8));
      jsonReader.beginArray();

      while (jsonReader.hasNext()) {
        // once cancelled, consume the remaining entries without reading them
        if (worker.isCancelled())
          jsonReader.skipValue();
        else
          archiveBrowseOutputs.add(readArchiveBrowseOutput(jsonReader));
      }

      // endArray needs the closing bracket, which is why cancelled elements are skipped rather
      // than the loop being left early.
      jsonReader.endArray();
    } finally {
      content.close();
    }
    return archiveBrowseOutputs;
  }

  /**
   * Reads exactly one JSON object and leaves the reader just past its closing brace; keys that are
   * absent leave the matching bean fields unset.
   */
  ArchiveBrowseOutput readArchiveBrowseOutput(JsonReader jsonReader) throws IOException {
    ArchiveBrowseOutput archiveBrowseOutput = new ArchiveBrowseOutput();

    // Date, number and token-type mismatches (JsonReader throws IllegalStateException when it
    // meets an unexpected token) are all rethrown as IOException, one of the two exceptions
    // ResponseHandler may declare.
    try {
      String filename = null;
      BigDecimal filesize = null;
      String filetype = null;
      Date fileTimestamp = null;
      Date filePublicDate = null;
      String productId = null;
      // A new formatter is made for each object; the Z letter expects a numeric zone offset such
      // as +0000 after the seconds, and a mismatch raises ParseException.
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

      jsonReader.beginObject();

      while (jsonReader.hasNext()) {
        String key = jsonReader.nextName();

        if (key.equals("filename")) {
          // An explicit JSON null must be consumed with nextNull before the next name can be read;
          // the bean then gets null for that field.
          if (JsonToken.NULL == jsonReader.peek()) {
            jsonReader.nextNull();
            filename = null;
          } else {
            filename = jsonReader.nextString();
          }
          archiveBrowseOutput.setFilename(filename);
        } else if (key.equals("filesize")) {
          if (JsonToken.NULL == jsonReader.peek()) {
            jsonReader.nextNull();
            filesize = null;
          } else {
            // nextString also accepts a JSON number and returns its literal text, so the size
            // keeps all its digits in the BigDecimal; text that is not a number raises
            // NumberFormatException.
            filesize = new BigDecimal(jsonReader.nextString());
          }
          archiveBrowseOutput.setFilesize(filesize);
        } else if (key.equals("filetype")) {
          if (JsonToken.NULL == jsonReader.peek()) {
            jsonReader.nextNull();
            filetype = null;
          } else {
            filetype = jsonReader.nextString();
          }
          archiveBrowseOutput.setFiletype(filetype);
        } else if (key.equals("productId")) {
          if (JsonToken.NULL == jsonReader.peek()) {
            jsonReader.nextNull();
            productId = null;
          } else {
            productId = jsonReader.nextString();
          }
          archiveBrowseOutput.setProductId(productId);
        } else if (key.equals("fileTimestamp")) {
          if (JsonToken.NULL == jsonReader.peek()) {
            jsonReader.nextNull();
            fileTimestamp = null;
          } else {
            fileTimestamp = dateFormat.parse(jsonReader.nextString());
          }
          archiveBrowseOutput.setFileTimestamp(fileTimestamp);
        } else if (key.equals("filePublicDate")) {
          if (JsonToken.NULL == jsonReader.peek()) {
            jsonReader.nextNull();
            filePublicDate = null;
          } else {
            filePublicDate = dateFormat.parse(jsonReader.nextString());
          }
          archiveBrowseOutput.setFilePublicDate(filePublicDate);
        } else {
          // Unknown keys have their whole value skipped, nested objects included, so new server
          // fields do not break parsing.
          jsonReader.skipValue();
        }
      }

      jsonReader.endObject();
      return archiveBrowseOutput;

    } catch (ParseException ex) {
      throw new IOException("error parsing response stream", ex);
    } catch (NumberFormatException ex) {
      throw new IOException("error parsing response stream", ex);
    } catch (IllegalStateException ex) {
      throw new IOException("error parsing response stream", ex);
    }
  }

}
