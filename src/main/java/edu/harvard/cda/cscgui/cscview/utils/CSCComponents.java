/*
 * Builds the application's shared services and keeps the catalog metadata for every known release.
 * The constructor fetches the release list from the server, reads table and column metadata for
 * each release from classpath resources, selects the newest published release as the current
 * catalog and loads its data products, in that order, because each step reads fields the previous
 * one set. Changing the current catalog fires CURRENT_CATALOG_CHANGED_PROPERTY through a
 * PropertyChangeSupport, and a listener added in the constructor reloads the metadata and data
 * products in response. Images cached in loadedImages are dropped whenever the memory manager runs
 * its clearables.
 */
package edu.harvard.cda.cscgui.cscview.utils;

import edu.harvard.cda.cscattributes.CSCCatalog;
import edu.harvard.cda.cscattributes.CSCCatalogInfo;
import edu.harvard.cda.cscattributes.CSCException;
import edu.harvard.cda.cscattributes.CSCRelease;
import edu.harvard.cda.cscattributes.ColumnInfo;
import edu.harvard.cda.cscattributes.DataProduct;
import edu.harvard.cda.cscattributes.DataProductList;
import edu.harvard.cda.cscattributes.TableInfo;
import edu.harvard.cda.cscgui.cscview.dialog.DownloadManager;
import edu.harvard.cda.cscgui.cscview.dialog.HelpFrame;
import edu.harvard.cda.cscgui.cscview.dialog.PreferencesDialog;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 *  Manages all of the components of CSCview.
 */

public class CSCComponents {
    /**
     * Delivers catalog-change events to listeners registered through the add methods below.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    // Properties:
    public static final String CURRENT_CATALOG_CHANGED_PROPERTY = "CURRENT_CATALOG_CHANGED_PROPERTY";
    
    private Properties appProperties;
    
    /**
     * Holds only the releases that CSCRelease.getPublishedReleases keeps from the server response.
     */
    private List<CSCRelease> cscReleaseList;
    /**
     * Stays null when the server reports no in-progress release; when set, it also gets a catalog
     * and metadata in loadCatalogInfo.
     */
    private CSCRelease inProgressRelease = null;
    /**
     * Keyed by release version string and replaced by a new map on each loadCatalogInfo call.
     */
    private Map<String,List<TableInfo>> tableInfoListMap;
    private List<CSCCatalog> catalogList;
    /**
     * Uses the same release-version keys as tableInfoListMap, one parser per release.
     */
    private Map<String,ColumnInfoParser> columnInfoParserMap;
    
    private List<DataProduct> dataProductList;
    
    private StatusBar statusBar;            // The status bar of the application.
    private CSCPreferences prefs;           // The preferences for CSCView.
    private SampClient sampClient;          // The SAMP client for CSCView.
    private FileManager fileManager;        // Handler of file I/O for CSCView.
    private MemoryManager memoryManager; // Handler of memory-thresholding.
    private DownloadManager downloadManager;
    private PreferencesDialog prefsDialog;  // The update preferences dialog.

    private ActionResources actionResources;
    
    private CSCCatalog currentCatalog;   // Catalog currently associated w/ application.
    private CSCCatalog defaultCatalog; 

    private HelpFrame helpFrame;
    /**
     * A concurrent map, so the memory manager can clear it while other code reads or adds images.
     */
    public ConcurrentHashMap<String, BufferedImage> loadedImages;

    /**
     * Throws CSCException when the server cannot be reached or a release's metadata resource is
     * missing.
     */
    public CSCComponents(Properties appProperties) throws CSCException {
        this.appProperties = appProperties;

        loadedImages = new ConcurrentHashMap<>();

        // Must run first, since loadCatalogInfo reads cscReleaseList and inProgressRelease.
        loadReleases();
        loadCatalogInfo();

        // No listener is registered yet, so the event reaches no one and the data products are
        // loaded explicitly on the next line.
        setCurrentCatalog( defaultCatalog );

        // Reads currentCatalog, so it has to follow setCurrentCatalog.
        dataProductList = loadDataProducts();

        statusBar = new StatusBar();
        // Created before the file manager and help frame, which both take it.
        prefs = new CSCPreferences(appProperties);
        sampClient = new SampClient(appProperties);
        fileManager = new FileManager( prefs );
        memoryManager = new MemoryManager();
        downloadManager = new DownloadManager();
        // Receives this object before the constructor finishes, so only the fields assigned above
        // are set at that point.
        prefsDialog = new PreferencesDialog(this);
        helpFrame = new HelpFrame( prefs );

        actionResources = new ActionResources();

        // The memory manager calls this clearable to empty the image cache.
        memoryManager.addClearable(new Clearable() {
            @Override
            public void clear() {
                loadedImages.clear();
            }
        });
        
        // Added after the first setCurrentCatalog call, so it runs only on later catalog changes.
        addPropertyChangeListener( CURRENT_CATALOG_CHANGED_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // need to load new catalog info:
                try {
                    // Rebuilds defaultCatalog, catalogList and both maps from the release list
                    // already in memory, with no new server request.
                    loadCatalogInfo();
                } catch ( CSCException ex ) {
                    ex.printStackTrace();
                }

                try {
                    // Assigned only when loading succeeds, so on failure the previous catalog's
                    // products stay in place.
                    dataProductList = loadDataProducts();
                } catch ( CSCException ex ) {
                    ex.printStackTrace();
                }
            } 
        });        
    }

    public Properties getAppProperties() {
        return appProperties;
    }
                
    /**
     * Returns null when no metadata was loaded for the catalog's release version.
     */
    public List<TableInfo> getTableInfo(CSCCatalog catalog) {
        return tableInfoListMap.get(catalog.getReleaseVersion());
    }
    
    public List<CSCRelease> getReleaseList() {
        return cscReleaseList;
    }

    public CSCRelease getCurrentDatabaseRelease() {
        if ( inProgressRelease == null )
            System.out.println("INFO: [CSCComponent.getCurrentDatabaseRelease()] No in-progress release - using the most-recent release instead.");
        else
            System.out.println("INFO: [CSCComponent.getCurrentDatabaseRelease()] Current database release: " + inProgressRelease.getName());

        // Falls back to the newest published release when the server reported no in-progress one.
        return (inProgressRelease != null ? inProgressRelease : CSCRelease.getMostRecentRelease(cscReleaseList));
    }

    public ColumnInfoParser getColumnInfoParser(CSCCatalog catalog) {
        return columnInfoParserMap.get(catalog.getReleaseVersion());
    }
    
    public List<DataProduct> getDataProductList() {
        return dataProductList;
    }
        
    /** Returns the application statusBar */
    public StatusBar getStatusBar() {
        return statusBar;
    }
    
    /** Returns the application prefereces */
    public CSCPreferences getCSCPreferences() {
        return prefs;
    }
    
    /** Returns the sampClient */
    public SampClient getSampClient() {
        return sampClient;
    }
    
    /** Returns the application fileManager */
    public FileManager getFileManager() {
        return fileManager;
    }
    
    /** returns the memoryManager */
    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /** Returns the help frame */
    public HelpFrame getHelpFrame() {
        return helpFrame;
    }
        
    /** Returns the preferences dialog. */
    public PreferencesDialog getPreferencesDialog() {
        return prefsDialog;
    }

    public ActionResources getActionResources() {
        return actionResources;
    }

    /** @return the loadedImages */
    public ConcurrentHashMap<String, BufferedImage> getLoadedImages() {
        return loadedImages;
    }

    /**
     * defaultCatalog is the newest published release as of the last loadCatalogInfo call.
     */
    public void resetCatalog() {
        setCurrentCatalog( defaultCatalog );
    }

    /** Returns the application Catalog */
    public CSCCatalog getCurrentCatalog() {
        return currentCatalog;
    }

    public void setCurrentCatalog(CSCCatalog catalog) {
        CSCCatalog oldValue = currentCatalog;
        currentCatalog = catalog;
        // PropertyChangeSupport sends no event when old and new values are non-null and equal, so
        // setting an equal catalog again does not trigger a reload.
        pcs.firePropertyChange( CURRENT_CATALOG_CHANGED_PROPERTY, oldValue, currentCatalog );
    }

    /**
     * Creates a catalog for each published release, plus the in-progress release last, then for
     * each reads its cat_properties.xml resource and stores the table list and a column parser
     * under its release version. Synchronized on this object, as loadDataProducts is.
     */
    private synchronized void loadCatalogInfo() throws CSCException {
        CSCRelease cscRelease = CSCRelease.getMostRecentRelease(cscReleaseList);
        
        // An empty or unusable release list ends here, before any field is replaced.
        if (cscRelease == null) {
            throw new CSCException("Could not find current release");
        }
        
        defaultCatalog = new CSCCatalog(cscRelease);

        System.out.println("loadCatalogInfo: defaultCatalog: " + defaultCatalog);
        
        catalogList = new ArrayList<CSCCatalog>();
        
        for (CSCRelease release : cscReleaseList)
            catalogList.add(new CSCCatalog(release));
        
        if (inProgressRelease != null)
            catalogList.add(new CSCCatalog(inProgressRelease));
                        
        tableInfoListMap = new HashMap<String,List<TableInfo>>();
        
        columnInfoParserMap = new HashMap<String,ColumnInfoParser>();
        
        try {
            for ( CSCCatalog catalog : catalogList ) {
                String resource = "/properties/" + catalog.getURLPathRelease() + "/cat_properties.xml";
                URL propertyURL = this.getClass().getResource( resource );

                // Caught by the handler below and turned into the generic CSCException.
                if ( propertyURL == null )
                    throw new CSCException( "Can't find properties at " + resource );

                CSCCatalogInfo cscCatInfo = new CSCCatalogInfo( propertyURL, catalog );
                List<TableInfo> tableInfoList = cscCatInfo.getTableInfo();

                // If two catalogs share a release version, the later one overwrites the earlier
                // entry.
                tableInfoListMap.put( catalog.getReleaseVersion(), tableInfoList );

                // Flattens every table's columns in table order, so tables of 3 and 5 columns give
                // one parser over 8 columns.
                List<ColumnInfo> columnInfoList = new ArrayList<ColumnInfo>();
                
                for ( TableInfo tinfo: tableInfoList) {
                    ColumnInfo cinfos[]= tinfo.getColumnInfo();
                    for(ColumnInfo cinfo: cinfos) {
                        columnInfoList.add(cinfo);
                    }
                }

                ColumnInfoParser columnInfoParser = new ColumnInfoParser(columnInfoList);

                columnInfoParserMap.put(catalog.getReleaseVersion(), columnInfoParser);
            }
        }
        catch (Exception ex) {
            // Any exception, including the CSCException above, becomes one generic CSCException;
            // entries already stored in the new maps remain.
            System.err.println("Error loading catalog info: " + ex);
            throw new CSCException("Unable to load find catalog info.");
        }

        return;
    }
    
    private synchronized List<DataProduct> loadDataProducts() throws CSCException {
        // Requires currentCatalog to be set; the file path comes from its release, not from
        // defaultCatalog.
        String resource = "/properties/" + getCurrentCatalog().getURLPathRelease() + "/data_products.xml";
        URL dataProductsURL = this.getClass().getResource( resource );

        DataProductList dpl = new DataProductList( dataProductsURL );
        
        List<DataProduct> dataProductList = dpl.getProducts();
        
        // A null or empty result is rejected, so callers never receive an empty product list.
        if (dataProductList == null || dataProductList.size() == 0)
            throw new CSCException("Unable to load products.");
        
        return dataProductList;
    }

    /**
     * Requests the release list from serverURLBase plus /csccli/releases, parses it with
     * CSCReleaseListResponseHandler, then splits it into the published releases and the
     * in-progress release.
     */
    public void loadReleases() throws CSCException {        
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse httpResponse = null;

        HttpGet httpGet = new HttpGet( appProperties.get("serverURLBase") + "/csccli/releases" );

        httpGet.addHeader( "User-Agent", "CSCview" );
        
        try {
            httpResponse = httpClient.execute( httpGet );
            
            CSCReleaseListResponseHandler cscReleaseListResponseHandler = new CSCReleaseListResponseHandler();

            // The handler throws HttpResponseException, a ClientProtocolException, for status 400
            // and above; the catch below wraps it.
            List<CSCRelease> cscReleases = cscReleaseListResponseHandler.handleResponse( httpResponse );

            // loaded any releases from the server - just use the ones that are marked `published' 
            cscReleaseList = CSCRelease.getPublishedReleases( cscReleases );

            // Taken from the full server list, not the published subset, so a release the server
            // marks in progress is still found.
            inProgressRelease = CSCRelease.getInProgressRelease( cscReleases );
        } catch (UnsupportedEncodingException ex) {
            // Each failure is printed and reported as the same CSCException; the release fields
            // keep their earlier values.
            System.err.println(ex.toString());
            throw new CSCException("Unable to load catalogs.");
        } catch (ClientProtocolException ex) {
            System.err.println(ex.toString());
            throw new CSCException("Unable to load catalogs.");
        } catch (IOException ex) {
            System.err.println(ex.toString());
            throw new CSCException("Unable to load catalogs.");
        } catch (IllegalArgumentException ex) {
            System.err.println(ex.toString());
            throw new CSCException("Unable to load catalogs.");
        } finally {
            // Closes the response and then the client on both success and failure; close errors
            // are printed rather than thrown, so they never replace the result or the original
            // exception.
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
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener( String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }    
}
