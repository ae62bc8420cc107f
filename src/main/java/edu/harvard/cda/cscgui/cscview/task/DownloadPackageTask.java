/*
 * Downloads one or more catalog packages on a Swing background thread. Each request's package set
 * and optional version are posted to the server's retrieve endpoint, and a response handler writes
 * the reply to a file tracked by a download manager entry. With several requests, each one gets
 * its own numbered output file and its own entry. The loop ends early once the current entry
 * reports it was stopped. An exception aborts the remaining requests, marks the current entry as
 * errored and shows an error dialog.
 */
package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscattributes.L3CatalogPackageRequest;
import edu.harvard.cda.cscgui.cscview.dialog.DownloadManagerItem;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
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

public class DownloadPackageTask extends SwingWorker<Void, Void> {
	/**
	 * Requests are fetched in list order, and the list size decides whether output names get
	 * numbered suffixes.
	 */
	List<L3CatalogPackageRequest> archiveRequests;
	/**
	 * The file the user chose; with several requests, its directory and name are the base for the
	 * numbered sibling files.
	 */
	File                          requestedFile;
	CSCComponents                 comps;
	
	/**
	 * Only stores references; no download starts until the worker is executed.
	 */
	public DownloadPackageTask(List<L3CatalogPackageRequest> archiveRequests, File requestedFile, CSCComponents comps) {
		this.archiveRequests = archiveRequests;
		this.requestedFile   = requestedFile;
		this.comps = comps;
	}
	
	@Override
	public Void doInBackground() {
		DownloadManagerItem dmi = null;

		try {
			// current DownloadManagerItem (for cancellation)
			dmi = new DownloadManagerItem(comps.getDownloadManager(), requestedFile); 
			// One request writes straight to the chosen file; more than one switches to numbered
			// names.
			int numFiles = archiveRequests.size();
			File requestedDir = requestedFile.getParentFile();
			String requestedName = requestedFile.getName();

			// Cycle thru the requests, getting each component file
			for ( int fileindex = 0; !dmi.isStopped() && fileindex < numFiles ; ++fileindex ) {

				// The loop test reads dmi, which is reassigned for each file, so stopping the most
				// recent entry skips every request after it.
				L3CatalogPackageRequest archiveRequest = archiveRequests.get(fileindex);

				// Generate the filename for this file
				File outfile;
				if ( numFiles == 1 ) {
					// Only one file to download
					outfile = requestedFile;

				} else {
					// For a chosen name "data.tar" and 3 requests this gives "data.tar.1_of_3",
					// "data.tar.2_of_3" and "data.tar.3_of_3" in the same directory.
					String newOutputFilename = requestedName + "."  + (fileindex + 1) + "_of_" + numFiles;
					outfile = new File(requestedDir, newOutputFilename);
					// The first file reuses the entry created before the loop by pointing it at
					// the numbered name, and later files get new entries, so there is one entry
					// per output file.
					if ( fileindex == 0 ) {
						dmi.changeDestination(outfile);
					} else {
						dmi = new DownloadManagerItem(comps.getDownloadManager(), outfile);
					}
				}

				// Create the HttpClient object
				CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse httpResponse = null;
				// Create the HttpPost Object
				try {
					HttpPost httpPost = new HttpPost(comps.getAppProperties().getProperty("serverURLBase") + "/csccli/retrieve");
					httpPost.addHeader("User-Agent", "CSCview");

					// Create the RequestEntity object to send in the POST
					HttpEntity httpRequestEntity = null;
					// The packageset field is always sent; version is added only when the request
					// has one.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("packageset", archiveRequest.getPackageSet()));
					if (archiveRequest.getVersion() != null)
						nameValuePairs.add(new BasicNameValuePair("version", archiveRequest.getVersion()));
					// This constructor can throw UnsupportedEncodingException, which is handled by
					// the outer catch.
					httpRequestEntity = new UrlEncodedFormEntity(nameValuePairs);
					httpPost.setEntity(httpRequestEntity);

					// Do the request
					httpResponse = httpClient.execute(httpPost);

					try {
						// Invoke custom response handler
						RetrievePackageResponseHandler retrievePackageResponseHandler = new RetrievePackageResponseHandler(DownloadPackageTask.this,
								dmi, outfile);
						// The handler gets this task, the current entry and the output file;
						// finish runs only if it returns normally.
						retrievePackageResponseHandler.handleResponse(httpResponse);
						dmi.finish();
					} catch (IOException ex) {
						// Ignore IOException if the error was the result of the user stopping the download.
						if (dmi.isStopped() == false) {
							// Rethrow the exception if the error was not the result of the user stopping the download.
							throw ex;
						}
					}
				} finally {
					// A fresh client is made for each request, so both the response and the client
					// are closed here on every pass; close failures are printed, not rethrown, so
					// they neither hide an earlier exception nor stop the loop.
					if ( httpResponse != null ) {
						try {
							httpResponse.close();
						} catch ( IOException ex) {
							ex.printStackTrace();
						}
					}
					if ( httpClient != null ) {
						try {
							httpClient.close();
						} catch ( IOException ex ) {
							ex.printStackTrace();
						}
					}
				}
				// End archive request loop
			}
		} catch ( UnsupportedEncodingException ex ) {
			// Only the entry current at the failure is marked; entries already finished keep their
			// state.
			if ( dmi != null ) dmi.error();
			JOptionPane.showMessageDialog(null, 
					"I/O error writing to file.", 
					"I/O error", 
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.out);
		} catch (	ClientProtocolException ex ) {
			if ( dmi != null ) dmi.error();
			JOptionPane.showMessageDialog(null, 
					"I/O error writing to file.", 
					"I/O error", 
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.out);
		} catch ( IOException ex ) {
			if ( dmi != null ) dmi.error();
			JOptionPane.showMessageDialog(null, 
					"I/O error writing to file.", 
					"I/O error", 
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.out);
		} catch (Exception ex ) {
			if ( dmi != null ) dmi.error();
			JOptionPane.showMessageDialog(null, 
					"I/O error writing to file.", 
					"I/O error", 
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.out);
		}
		return null;
	}

	/**
	 * Shows a catalog-connection error dialog and prints the exception's string form to standard
	 * output.
	 */
	private void showArchiveError(Exception ex) {
		JOptionPane.showMessageDialog(null, 
				"Error connecting to catalog. Please try your query again.", 
				"Catalog error", 
				JOptionPane.ERROR_MESSAGE);
		System.out.println(ex.toString());
	}
}
