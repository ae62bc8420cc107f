package edu.harvard.cda.cscgui.cscview.utils;

import java.util.Properties;

/**
 * The SAMP client of the application, set up from the application properties.
 */
public class SampClient {
    private Properties appProperties;

    public SampClient(Properties appProperties) {
        // The properties are kept by reference, not copied.
        this.appProperties = appProperties;
    }
}
