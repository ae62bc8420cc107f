/*
 * Checks how CSCComponents starts up with the application properties from TestSupport, and how
 * CSCReleaseListResponseHandler parses canned HTTP responses. The start-up tests read releases,
 * the current catalog, its tables and its data products through CSCComponents. They also run a
 * CatalogServer with no data folder, first running and then stopped, to show that both failures
 * surface as CSCException. The handler tests build BasicHttpResponse objects by hand, so no server
 * is involved.
 */
package edu.harvard.cda.cscgui.cscview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import catalogserver.CatalogServer;

import edu.harvard.cda.cscattributes.CSCCatalog;
import edu.harvard.cda.cscattributes.CSCException;
import edu.harvard.cda.cscattributes.CSCRelease;
import edu.harvard.cda.cscattributes.DataProduct;
import edu.harvard.cda.cscattributes.TableInfo;
import edu.harvard.cda.cscgui.cscview.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class CSCComponentsTest {
    /**
     * Keeps the order that getDataProductList returns, so the assertions compare ordered lists of
     * product type names.
     */
    private static List<String> productTypes(CSCComponents comps) {
        List<String> types = new ArrayList<String>();
        for (DataProduct product : comps.getDataProductList())
            types.add(product.getProductType());
        return types;
    }

    @Test
    public void startUpLoadsReleasesCatalogInfoAndProducts() throws Exception {
        CSCComponents comps = new CSCComponents(TestSupport.appProperties());

        List<String> published = new ArrayList<String>();
        for (CSCRelease release : comps.getReleaseList())
            published.add(release.getName());
        // The release list must hold only release1.1 and release2.1. The next line shows that
        // release2.2 is reported as the current database release instead.
        assertEquals(Arrays.asList("release1.1", "release2.1"), published);
        assertEquals("release2.2", comps.getCurrentDatabaseRelease().getName());

        CSCCatalog current = comps.getCurrentCatalog();
        // The catalog selected at start-up must report version 2.1, and its tables must come back
        // in the order master_source, then lim_sens.
        assertEquals("2.1", current.getReleaseVersion());
        List<String> tables = new ArrayList<String>();
        for (TableInfo tableInfo : comps.getTableInfo(current))
            tables.add(tableInfo.getName());
        assertEquals(Arrays.asList("master_source", "lim_sens"), tables);
        assertNotNull(comps.getColumnInfoParser(current));
        assertEquals(Arrays.asList("regevt", "srcimg"), productTypes(comps));

        // Switching to the first listed release must narrow the products to regevt alone and the
        // tables to one. So setCurrentCatalog has to change what getDataProductList returns, not
        // just store the catalog.
        CSCCatalog version1 = new CSCCatalog(comps.getReleaseList().get(0));
        comps.setCurrentCatalog(version1);
        assertEquals(Arrays.asList("regevt"), productTypes(comps));
        assertEquals(1, comps.getTableInfo(version1).size());
    }

    @Test
    public void startUpFailsWhenTheServerFailsOrIsDown() throws Exception {
        // A stand-in without a data folder answers the release list with a 500.
        CatalogServer failing = new CatalogServer(0, new File("no-such-data"));
        failing.start();
        Properties appProperties = TestSupport.appProperties();
        // Port 0 let the server pick a free port, so the URL must be built from getPort after
        // construction.
        appProperties.setProperty("serverURLBase", "http://localhost:" + failing.getPort());
        try {
            new CSCComponents(appProperties);
            fail("a 500 from the server must fail the start");
        } catch (CSCException expected) {
        }
        // After stop, the same URL no longer answers. The second attempt therefore covers a server
        // that is down, and it too must fail as CSCException rather than escape as a raw I/O
        // error.
        failing.stop();
        try {
            new CSCComponents(appProperties);
            fail("a server that is down must fail the start");
        } catch (CSCException expected) {
        }
    }

    @Test
    public void releaseListSkipsUnknownKeysAndTakesANullDate() throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The first entry combines a null date, an unknown nested "notes" object and inProgress
        // true. The second is a dated release. The handler must skip keys it does not know and
        // accept the null without failing.
        response.setEntity(new StringEntity("[{\"name\": \"next\", \"publicReleaseDate\": null, \"notes\": {\"a\": [1, 2]},"
            + " \"inProgress\": true, \"version\": \"3.0\"},"
            + " {\"name\": \"last\", \"publicReleaseDate\": \"2020-01-02T03:04:05+0000\", \"version\": \"2.0\"}]"));
        List<CSCRelease> releases = new CSCReleaseListResponseHandler().handleResponse(response);

        assertEquals(2, releases.size());
        // The null-dated, in-progress release must not be chosen as the most recent. Only the
        // dated one qualifies.
        assertEquals("next", CSCRelease.getInProgressRelease(releases).getName());
        assertEquals("last", CSCRelease.getMostRecentRelease(releases).getName());
    }

    @Test
    public void releaseListFailsOnAnErrorStatus() throws Exception {
        // An error status must come out as HttpResponseException carrying the original code. The
        // body is not parsed as JSON.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 400, "Bad Request");
        response.setEntity(new StringEntity("bad request"));
        try {
            new CSCReleaseListResponseHandler().handleResponse(response);
            fail("a status of 400 must throw");
        } catch (HttpResponseException expected) {
            assertEquals(400, expected.getStatusCode());
        }
    }
}
