/*
 * Runs one browse request per package request on a background thread, posting each as a form to
 * the server's browse path and parsing the reply with ArchiveBrowseOutputResponseHandler. Requests
 * run in array order, and each one's results are published as an array chunk for delivery to
 * process on the event dispatch thread. The background result is the total number of entries over
 * all requests; the first failure ends the loop, after earlier chunks have already been published.
 */
package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscattributes.ArchiveBrowseOutput;
import edu.harvard.cda.cscattributes.L3CatalogPackageRequest;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class ArchiveBrowseTask extends SwingWorker<Long, ArchiveBrowseOutput[]> {
  private String serverURLBase;
  private L3CatalogPackageRequest[] archivePackageRequests;

  /**
   * The array is kept as given and is only read once doInBackground runs.
   */
  public ArchiveBrowseTask(String serverURLBase, L3CatalogPackageRequest[] archivePackageRequests) {
    this.serverURLBase = serverURLBase;
    this.archivePackageRequests = archivePackageRequests;
  }

  @Override
  protected Long doInBackground() throws Exception {
    Long totalCount = 0L;
    // loop through all the given archive package requests
    for (L3CatalogPackageRequest archivePackageRequest : archivePackageRequests) {
      // Reconstruct the Apache HTTP components for each iteration.
      CloseableHttpClient httpClient = HttpClients.createDefault();
      CloseableHttpResponse httpResponse = null;

      // The path is appended directly, so serverURLBase is expected to have no trailing slash.
      HttpPost httpPost = new HttpPost(serverURLBase + "/csccli/browse");
      httpPost.addHeader("User-Agent", "CSCview");

      HttpEntity httpRequestEntity = null;

      // Create name/value pairs for the individual request (packageset) and
      // argument (version, etc.)
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      nameValuePairs.add(new BasicNameValuePair("packageset", archivePackageRequest.getPackageSet()));
      // A null version is left out of the form entirely rather than sent as an empty value.
      if (archivePackageRequest.getVersion() != null) {
        nameValuePairs.add(new BasicNameValuePair("version", archivePackageRequest.getVersion()));
      }

      httpRequestEntity = new UrlEncodedFormEntity(nameValuePairs);
      httpPost.setEntity(httpRequestEntity);

      // Execute the current request. The client and the response are closed even when the
      // handler throws.
      List<ArchiveBrowseOutput> archiveBrowseOutputs;
      try {
        httpResponse = httpClient.execute(httpPost);

        ArchiveBrowseOutputResponseHandler archiveBrowseOutputResponseHandler =
            new ArchiveBrowseOutputResponseHandler(this);
        archiveBrowseOutputs =
            archiveBrowseOutputResponseHandler.handleResponse(httpResponse);
      } finally {
        HttpClientUtils.closeQuietly(httpResponse);
        HttpClientUtils.closeQuietly(httpClient);
      }
      // Only reached when the handler returned, so a failed request adds nothing; for example,
      // three requests returning 5, 0 and 12 entries give a total of 17.
      totalCount += archiveBrowseOutputs.size();
      // send the list to the event dispatch thread for processing
      publish(archiveBrowseOutputs.toArray(new ArchiveBrowseOutput[0]));
    }
    // Zero when the request array is empty.
    return totalCount;
  }
}
