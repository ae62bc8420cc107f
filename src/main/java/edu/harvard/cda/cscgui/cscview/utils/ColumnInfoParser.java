package edu.harvard.cda.cscgui.cscview.utils;

import edu.harvard.cda.cscattributes.ColumnInfo;

import java.util.List;

/**
 * Holds the columns of all tables of one release.
 */
public class ColumnInfoParser {
    private List<ColumnInfo> columnInfoList;

    public ColumnInfoParser(List<ColumnInfo> columnInfoList) {
        // The list is kept by reference, not copied.
        this.columnInfoList = columnInfoList;
    }
}
