/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

/**
 * The catalog of one release.
 */
public class CSCCatalog {
    private CSCRelease release;

    public CSCCatalog(CSCRelease release) {
        this.release = release;
    }

    public boolean isVersion1() {
        return release.getVersion().startsWith("1.");
    }

    public String getReleaseVersion() {
        return release.getVersion();
    }

    /** The release's name, which is its folder under /properties/. */
    public String getURLPathRelease() {
        return release.getName();
    }

    /**
     * 0 for the release in progress, 1 for a version-1 release, 2 for any other published one.
     */
    public int getCatalogType() {
        if (release.isInProgress())
            return 0;
        return isVersion1() ? 1 : 2;
    }

    public String getPackageRequestVersion() {
        return release.getVersion();
    }

    @Override
    public String toString() {
        return release.getName();
    }
}
