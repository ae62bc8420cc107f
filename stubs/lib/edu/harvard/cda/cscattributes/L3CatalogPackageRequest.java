/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

/**
 * A request for a set of archive products: the package set names them, the version the release.
 */
public class L3CatalogPackageRequest {
    private String packageSet;
    private String version;

    public L3CatalogPackageRequest(String packageSet, String version) {
        this.packageSet = packageSet;
        this.version = version;
    }

    public String getPackageSet() {
        return packageSet;
    }

    public String getVersion() {
        return version;
    }
}
