/*
 * Turns the server's HTTP response listing CSC releases into CSCRelease objects. handleResponse
 * rejects any status of 400 or above after writing the body to standard error; otherwise it
 * streams the body as a JSON array and passes each element to readCSCRelease, which reads the
 * known keys of one object.
 */
package edu.harvard.cda.cscgui.cscview.utils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import edu.harvard.cda.cscattributes.CSCRelease;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public class CSCReleaseListResponseHandler implements ResponseHandler<List<CSCRelease>> {
    @Override
    public List<CSCRelease> handleResponse( final HttpResponse response) throws ClientProtocolException, IOException {
        // Returned empty when the server sends an empty array.
        List<CSCRelease> cscReleases = new ArrayList<CSCRelease>();

        StatusLine statusLine = response.getStatusLine();

        System.err.println(statusLine.toString());

        // A 404, for example, writes the body to standard error and throws
        // HttpResponseException(404, reason); any status below 400, including redirects, is
        // parsed.
        if (HttpStatus.SC_BAD_REQUEST <= statusLine.getStatusCode()) {
            response.getEntity().writeTo(System.err);
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        } else {
            HttpEntity entity = response.getEntity();

            InputStream content = entity.getContent();

            try {
                // The stream is decoded as UTF-8, the charset of JSON.
                JsonReader jsonReader = new JsonReader( new InputStreamReader(content, StandardCharsets.UTF_8) );

                // The body must be a top-level JSON array of objects; reader errors propagate to
                // the caller.
                jsonReader.beginArray();
                while (jsonReader.hasNext())
                    cscReleases.add( readCSCRelease( jsonReader ) );
                jsonReader.endArray();
            } finally {
                // Closes the entity stream even when parsing fails partway through.
                content.close();
            }
            return cscReleases;
        }
    }  

    /**
     * Keys may arrive in any order; a missing key leaves its value null, or inProgress false, and
     * unknown keys are skipped so extra server fields do not break parsing.
     */
    CSCRelease readCSCRelease( JsonReader jsonReader ) throws IOException {
        String fullName = null;
        String name = null;
        String description = null;
        String version = null;
        String databaseName = null;
        Date publicReleaseDate = null;

        // A new format per call keeps instances unshared, since SimpleDateFormat is not
        // thread-safe; the pattern expects a numeric offset such as +0000 after the seconds.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        boolean inProgress = false;

        jsonReader.beginObject();
        while( jsonReader.hasNext() ) {
            String key = jsonReader.nextName();

            if (key.equals("fullName")) {
                fullName = jsonReader.nextString();
            } else if (key.equals("name")) {
                name = jsonReader.nextString();
            } else if (key.equals("description")) {
                description = jsonReader.nextString();
            } else if (key.equals("publicReleaseDate")) {
                // A JSON null is consumed with nextNull and leaves the date null; a text that
                // fails to parse becomes an IOException.
                if ( jsonReader.peek() != JsonToken.NULL ) {
                    try {
                        publicReleaseDate = dateFormat.parse( jsonReader.nextString() );
                    } catch ( ParseException ex ) {
                        throw new IOException( "error parsing response stream", ex );
                    }
                } else
                    jsonReader.nextNull();
            } else if (key.equals("version")) {
                // The string-valued keys must hold strings, since nextString throws on a JSON
                // null.
                version = jsonReader.nextString();
            } else if (key.equals("databaseName")) {
                databaseName = jsonReader.nextString();
            } else if (key.equals("inProgress")) {
                inProgress = jsonReader.nextBoolean();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return new CSCRelease( fullName, name, description, publicReleaseDate, version, databaseName, inProgress );
    }
}
