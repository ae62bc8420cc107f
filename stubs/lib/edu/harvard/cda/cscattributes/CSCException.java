/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

/**
 * A failure to load the catalog's releases, tables or products.
 */
public class CSCException extends Exception {
    public CSCException(String message) {
        super(message);
    }
}
