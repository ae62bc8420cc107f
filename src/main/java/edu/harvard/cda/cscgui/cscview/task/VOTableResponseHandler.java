/*
 * Turns an HTTP response carrying a VOTable into table events. handleResponse first rejects any
 * status of 400 or higher. It then parses the body with a secure SAX reader whose
 * VOTableContentHandler passes the table to the given TableHandler and STC group list. Parse
 * failures are split into low-memory IOExceptions and ClientProtocolExceptions, and the content
 * stream is closed on every path after it has been opened.
 */
package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cdautils.XmlSecureReader;
import edu.harvard.cda.cscgui.cscview.utils.LowMemoryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.ac.starlink.votable.TableHandler;

public class VOTableResponseHandler implements ResponseHandler<Void> {
    
    private TableHandler tableHandler;
    private List<String> stcGroups;
    
    public VOTableResponseHandler(TableHandler tableHandler, List<String> stcGroups) {
        this.tableHandler = tableHandler;
        this.stcGroups = stcGroups;
    }
    
    @Override
    public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        StatusLine statusLine = response.getStatusLine();
        // Statuses from 400 up, such as 404 or 500, are errors; 2xx and 3xx replies go on to
        // parsing.
        if (HttpStatus.SC_BAD_REQUEST <= statusLine.getStatusCode()) {
            Header contentTypeHeader = response.getFirstHeader("Content-Type");
            if (contentTypeHeader != null && "text/plain".equals(contentTypeHeader.getValue())) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // A plain-text error body is read in full and becomes the exception message,
                // decoded with the platform default charset.
                response.getEntity().writeTo(byteArrayOutputStream);
                throw new HttpResponseException(statusLine.getStatusCode(), byteArrayOutputStream.toString());
            } else {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        }
        HttpEntity entity = response.getEntity();
        InputStream contentStream = entity.getContent();
        try {
            // create VOTableContentHandler, create XMLReader, set content handler,
            // and parse VOTable
            ContentHandler contentHandler = new VOTableContentHandler(tableHandler, stcGroups);
            XMLReader xmlReader = XmlSecureReader.createSecureXMLReader();
            xmlReader.setContentHandler(contentHandler);
            xmlReader.parse(new InputSource(contentStream));
        } catch (SAXException ex) {
            
            Throwable cause = ex.getCause();
            // A LowMemoryException wrapped by the SAX layer is rethrown as an IOException, so
            // callers can tell memory exhaustion apart from malformed XML.
            if (cause!=null && (cause instanceof LowMemoryException)) {
                throw new IOException("low memory", cause);
            } else {
                throw new ClientProtocolException("error parsing response", ex);
            }
        } finally {
            // Closes the stream even when parsing fails, releasing the connection.
            contentStream.close();
        }
        return null;
    }
    
}
