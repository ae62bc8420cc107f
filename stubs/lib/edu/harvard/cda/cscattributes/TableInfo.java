/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

/**
 * A catalog table and its columns.
 */
public class TableInfo {
    private String name;
    private ColumnInfo[] columnInfo;

    public TableInfo(String name, ColumnInfo[] columnInfo) {
        this.name = name;
        this.columnInfo = columnInfo;
    }

    public String getName() {
        return name;
    }

    public ColumnInfo[] getColumnInfo() {
        return columnInfo;
    }
}
