/*
 * Downloads one named file from the server's retrieveFile endpoint on a Swing background thread,
 * asking the server to uncompress it. The body is streamed through an output stream tied to a
 * download manager entry into the target file. The client and POST are built before the try block,
 * the entry inside it. The finally block closes the file stream, the response and the client in
 * that order.
 */
package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscgui.cscview.dialog.DownloadManagerItem;
import edu.harvard.cda.cscgui.cscview.dialog.DownloadManagerItemOutputStream;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class DownloadSingleFileTask extends SwingWorker<Void, Void> {

	/**
	 * Sent as the filename form field.
	 */
	String filename;
	String filetype;
	/**
	 * Optional; sent only when non-null.
	 */
	String version;
	/**
	 * Destination file; it is opened for writing only after the server has answered.
	 */
	File outfile;
	CSCComponents comps;
	
	public DownloadSingleFileTask(String filename, String filetype, String version, 
			File outfile, CSCComponents comps) {
		this.filename = filename;
		this.filetype = filetype;
		this.version = version;
		this.outfile = outfile;
		this.comps = comps;
	}
	
	@Override
	public Void doInBackground() {
		// Declared outside the try so the finally block can close them.
		InputStream in = null;
		OutputStream out = null;
		DownloadManagerItem item = null;
		// Built before the try, so the finally block always has a client to close.
		CloseableHttpClient httpClient = HttpClients.createDefault();
		CloseableHttpResponse httpResponse = null;
		HttpPost httpPost = new HttpPost(comps.getAppProperties().getProperty("serverURLBase") + "/csccli/retrieveFile");
		httpPost.addHeader("User-Agent", "CSCview");
		try {

			// Created first so the catch blocks have an entry to mark as errored.
			item = new DownloadManagerItem(comps.getDownloadManager(), outfile); 

			// Create the RequestEntity object to send in the POST
			HttpEntity httpRequestEntity = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("filename", filename));
			nameValuePairs.add(new BasicNameValuePair("filetype", filetype));
			// Uncompress is always requested, whatever the file type.
			nameValuePairs.add(new BasicNameValuePair("uncompress", "true"));
			if (version != null)
				nameValuePairs.add(new BasicNameValuePair("version", version));
			httpRequestEntity = new UrlEncodedFormEntity(nameValuePairs);
			httpPost.setEntity(httpRequestEntity);

			// Do the request
			httpResponse = httpClient.execute(httpPost);

			try {
				// Invoke custom response handler
				out = new DownloadManagerItemOutputStream(new FileOutputStream(outfile), item);
				OutputStreamResponseHandler outputStreamResponseHandler = new OutputStreamResponseHandler(this, out);
				outputStreamResponseHandler.handleResponse(httpResponse);
				// Runs only when the handler returns without an exception.
				item.finish();
			} catch (IOException ex) {
				// Ignore IOException if the error was the result of the user stopping the download.
				if (item.isStopped() == false) {
					// Rethrow the exception if the error was not the result of the user stopping the download.
					throw ex;
				}
			}
		} catch ( IOException e ) {
			// Request and file errors share one I/O message.
			if ( item != null ) item.error();
			JOptionPane.showMessageDialog(null, 
					"I/O error writing to file.", 
					"I/O error", 
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.out);
		} catch (Exception e ) {
			// Any other exception gets a separate unknown-error message.
			item.error();
			JOptionPane.showMessageDialog(null, 
					"Unknown error writing to file.", 
					"Unknown error", 
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.out);
		} finally {
			// The file stream is closed before the response and client, and its close failure is
			// silently ignored.
			if (out != null) {
				try { 
					out.close();
				} catch (IOException e) {}
			}
			if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch ( IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

}
