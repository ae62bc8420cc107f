/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The tables of a catalog, read from its cat_properties.xml: a Properties XML file where
 * "tables" lists the tables, "&lt;table&gt;.columns" the columns of each, and
 * "&lt;table&gt;.&lt;column&gt;" holds "type|unit|description|ucd|precision|width|utype|stc group",
 * an empty field meaning none.
 */
public class CSCCatalogInfo {
    private List<TableInfo> tableInfo = new ArrayList<TableInfo>();

    public CSCCatalogInfo(URL propertiesURL, CSCCatalog catalog) throws IOException {
        Properties properties = new Properties();
        InputStream in = propertiesURL.openStream();
        try {
            properties.loadFromXML(in);
        } finally {
            in.close();
        }
        for (String table : properties.getProperty("tables").split(",")) {
            String[] columns = properties.getProperty(table + ".columns").split(",");
            ColumnInfo[] columnInfo = new ColumnInfo[columns.length];
            for (int index = 0; index < columns.length; index++) {
                String[] fields = properties.getProperty(table + "." + columns[index]).split("\\|", -1);
                for (int field = 0; field < fields.length; field++) {
                    if (fields[field].isEmpty())
                        fields[field] = null;
                }
                columnInfo[index] = new CSCColumnInfo(columns[index], table, fields[0], fields[1], fields[2], fields[3],
                                                      fields[4], fields[5] == null ? null : Integer.valueOf(fields[5]),
                                                      fields[6], fields[7]);
            }
            tableInfo.add(new TableInfo(table, columnInfo));
        }
    }

    public List<TableInfo> getTableInfo() {
        return tableInfo;
    }
}
