package edu.harvard.cda.cscgui.cscview.utils;

import edu.harvard.cda.cscattributes.ColumnInfo;
import edu.harvard.cda.cscattributes.TableInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookups over a catalog's tables.
 */
public class TableInfos {
    /**
     * Maps each table name to a map from its column names to their ColumnInfo.
     */
    public static Map<String, Map<String, ColumnInfo>> toMap(List<TableInfo> tableInfoList) {
        // A repeated table name, or a repeated column name within a table, replaces the earlier
        // entry. An empty list gives an empty map.
        Map<String, Map<String, ColumnInfo>> tables = new HashMap<String, Map<String, ColumnInfo>>();
        for (TableInfo tableInfo : tableInfoList) {
            Map<String, ColumnInfo> columns = new HashMap<String, ColumnInfo>();
            for (ColumnInfo columnInfo : tableInfo.getColumnInfo())
                columns.put(columnInfo.getName(), columnInfo);
            tables.put(tableInfo.getName(), columns);
        }
        return tables;
    }
}
