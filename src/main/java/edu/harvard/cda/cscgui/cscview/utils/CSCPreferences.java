package edu.harvard.cda.cscgui.cscview.utils;

import java.util.Properties;

/**
 * The user's preferences, starting from the application properties.
 */
public class CSCPreferences {
    private Properties displayProperties = new Properties();

    public CSCPreferences(Properties appProperties) {
        // Only these three keys are copied. An absent key stays unset rather than being set to
        // null, which Properties would reject.
        for (String key : new String[] { "coordFormat", "floatFormat", "nullAppearance" }) {
            if (appProperties.getProperty(key) != null)
                displayProperties.setProperty(key, appProperties.getProperty(key));
        }
    }

    /** The display settings: coordFormat, floatFormat and nullAppearance. */
    public Properties getDisplayProperties() {
        // This returns the live object, so changes made through it are kept.
        return displayProperties;
    }
}
