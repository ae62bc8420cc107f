/*
 * Fetches preview images for a list of filenames in the background and shows each one as soon as
 * it arrives. For every filename, a separate HTTP client posts a form to the given address and
 * turns the response into an image. Each image is published together with its filename. On the
 * event dispatch thread, process hands each pair to the source preview along with the data
 * product. Errors for a single file are printed and the loop moves on. The full list of images
 * becomes the worker's result.
 */
package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscattributes.DataProduct;
import edu.harvard.cda.cscgui.cscview.results.preview.SourcePreview;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * The final result is the list of fetched images, and the interim values are filename-image pairs.
 */
public class RetrievePreviewImagesTask extends SwingWorker<List<BufferedImage>,RetrievePreviewImagesTask.FilenameBufferedImagePair> {
  private String spec;
  private String[] filenames;
  private DataProduct product;
  private String version;
  private SourcePreview sourcePreview;
  public RetrievePreviewImagesTask(String spec, 
                                   String[] filenames, 
                                   DataProduct product, 
                                   String version, 
                                   SourcePreview sourcePreview) {
    this.spec = spec;
    
    this.filenames = filenames;
    this.product = product;
    this.version = version;
    this.sourcePreview = sourcePreview;
  }
  protected List<BufferedImage> doInBackground() {
    List<BufferedImage> bufferedImages = new ArrayList<BufferedImage>();
    // A failed request for one file does not stop the others. UnsupportedEncodingException and
    // ClientProtocolException are both IOExceptions, so every I/O failure is caught here. The
    // returned list therefore holds only images whose request completed.
    for (int index = 0; index < filenames.length; index++) {
      String filename = filenames[index];
      BufferedImage bufferedImage = null;
      // Each file gets its own client, which the finally block closes whether or not the request
      // succeeded.
      CloseableHttpClient httpClient = HttpClients.createDefault();
      CloseableHttpResponse httpResponse = null;
      HttpPost httpPost = new HttpPost(spec);
      httpPost.addHeader("User-Agent", "CSCview");
      try {
        HttpEntity httpRequestEntity = null; 
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("filename", filename));
        nameValuePairs.add(new BasicNameValuePair("filetype", product.getProductType()));
        nameValuePairs.add(new BasicNameValuePair("uncompress", "true"));
        nameValuePairs.add(new BasicNameValuePair("version", version));
        // The four fields are sent as a URL-encoded form body.
        httpRequestEntity = new UrlEncodedFormEntity(nameValuePairs);
        httpPost.setEntity(httpRequestEntity);
        httpResponse = httpClient.execute(httpPost);
        BufferedImageResponseHandler bufferedImageResponseHandler = new BufferedImageResponseHandler();
        bufferedImage = bufferedImageResponseHandler.handleResponse(httpResponse);
        bufferedImages.add(bufferedImage);
        FilenameBufferedImagePair pair = new FilenameBufferedImagePair(filename,bufferedImage); 
        // One pair is published per file, so each preview can be displayed before the remaining
        // downloads finish.
        publish(new FilenameBufferedImagePair[]{pair});
      } catch(UnsupportedEncodingException ex) {
        ex.printStackTrace();
      } catch(ClientProtocolException ex) {
        ex.printStackTrace();
      } catch(IOException ex) {
        ex.printStackTrace();
      } finally {
        // The response is closed before its client.
        if (null != httpResponse) {
          try {
            httpResponse.close();
          } catch(IOException ex) {
            ex.printStackTrace();
          }
        }
        if (null != httpClient) {
          try {
            httpClient.close();
          } catch(IOException ex) {
            ex.printStackTrace();
          }
        }
      }
    }    
    return bufferedImages;
  }
  /**
   * Several published pairs may arrive in one chunk; they are displayed in the order they were
   * fetched.
   */
  protected void process(List<FilenameBufferedImagePair> chunk) {
    for (FilenameBufferedImagePair pair : chunk) {
      sourcePreview.addSourcePreviewDisplay(pair.getBufferedImage(),pair.getFilename(),product);
    }
  }
  protected void done() {
    try {
      // get is skipped after cancellation because it would throw CancellationException. A failure
      // in doInBackground surfaces as an ExecutionException and is only printed.
      if (!isCancelled()) {
        get();
      }
    } catch(InterruptedException ex) {
    } catch(ExecutionException ex) {
      ex.printStackTrace();
    }
  }
  /**
   * A fixed pair with the filename as key and the image as value.
   */
  class FilenameBufferedImagePair extends AbstractMap.SimpleImmutableEntry<String,BufferedImage> {
    FilenameBufferedImagePair(String filename, BufferedImage bufferedImage) { 
      super(filename,bufferedImage);
    }
    public String getFilename() { return getKey(); }
    public BufferedImage getBufferedImage() { return getValue(); }
    
  }
}
