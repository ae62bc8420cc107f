/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

/**
 * A catalog column described by its SQL data type.
 */
public class CSCColumnInfo implements ColumnInfo {
    private String name;
    private String tableOfOrigin;
    private String sqlDataType;
    private String unitString;
    private String description;
    private String ucd;
    private String precision;
    private Integer width;
    private String utype;
    private String stcGroup;

    public CSCColumnInfo(String name, String tableOfOrigin, String sqlDataType, String unitString,
                         String description, String ucd, String precision, Integer width,
                         String utype, String stcGroup) {
        this.name = name;
        this.tableOfOrigin = tableOfOrigin;
        this.sqlDataType = sqlDataType;
        this.unitString = unitString;
        this.description = description;
        this.ucd = ucd;
        this.precision = precision;
        this.width = width;
        this.utype = utype;
        this.stcGroup = stcGroup;
    }

    public String getName() {
        return name;
    }

    public String getTableOfOrigin() {
        return tableOfOrigin;
    }

    /** "int" gives Integer, "double precision" gives Double, any other type String. */
    public Class getContentClass() {
        if ("int".equals(sqlDataType))
            return Integer.class;
        if ("double precision".equals(sqlDataType))
            return Double.class;
        return String.class;
    }

    public String getUnitString() {
        return unitString;
    }

    public String getDescription() {
        return description;
    }

    public String getUcd() {
        return ucd;
    }

    public String getPrecision() {
        return precision;
    }

    public Integer getWidth() {
        return width;
    }

    public String getUtype() {
        return utype;
    }

    public String getStcGroup() {
        return stcGroup;
    }

    @Override
    public String toString() {
        return name;
    }
}
