/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

/**
 * The description of one catalog column.
 */
public interface ColumnInfo {
    String getName();

    String getTableOfOrigin();

    Class getContentClass();

    String getUnitString();

    String getDescription();

    String getUcd();

    String getPrecision();

    Integer getWidth();

    String getUtype();

    String getStcGroup();
}
