/*
 * Wraps a STIL column description so it can be used wherever the catalog's ColumnInfo interface is
 * expected. The caller supplies the STC group and the table of origin, which are stored as given.
 * The other getters read the wrapped STIL column: name, class, unit, description, UCD and utype
 * pass straight through. Precision and width are read from its auxiliary data under the VOTable
 * keys, and each gives null when that datum is absent.
 */
package edu.harvard.cda.cscgui.cscview.utils;

import edu.harvard.cda.cscattributes.ColumnInfo;

import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.votable.VOStarTable;

/**
 * Presents a STIL column description as a catalog ColumnInfo.
 */
public class StilColumnInfoAdapter implements ColumnInfo {
    private uk.ac.starlink.table.ColumnInfo columnInfo;
    private String stcGroup;
    private String tableOfOrigin;

    public StilColumnInfoAdapter(uk.ac.starlink.table.ColumnInfo columnInfo, String stcGroup, String tableOfOrigin) {
        this.columnInfo = columnInfo;
        this.stcGroup = stcGroup;
        this.tableOfOrigin = tableOfOrigin;
    }

    public String getName() {
        return columnInfo.getName();
    }

    public String getTableOfOrigin() {
        return tableOfOrigin;
    }

    public Class getContentClass() {
        return columnInfo.getContentClass();
    }

    public String getUnitString() {
        return columnInfo.getUnitString();
    }

    public String getDescription() {
        return columnInfo.getDescription();
    }

    public String getUcd() {
        return columnInfo.getUCD();
    }

    public String getPrecision() {
        DescribedValue precision = columnInfo.getAuxDatum(VOStarTable.PRECISION_INFO);
        // String.valueOf keeps the datum's own text form, so a stored value such as E3 comes back
        // as E3.
        return precision == null ? null : String.valueOf(precision.getValue());
    }

    public Integer getWidth() {
        DescribedValue width = columnInfo.getAuxDatum(VOStarTable.WIDTH_INFO);
        // The cast requires the width datum to hold an Integer.
        return width == null ? null : (Integer) width.getValue();
    }

    public String getUtype() {
        return columnInfo.getUtype();
    }

    public String getStcGroup() {
        return stcGroup;
    }

    @Override
    public String toString() {
        return getName();
    }
}
