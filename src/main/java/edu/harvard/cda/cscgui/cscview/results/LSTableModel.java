package edu.harvard.cda.cscgui.cscview.results;

import edu.harvard.cda.cscattributes.ColumnInfo;
import edu.harvard.cda.cscout.ValueFormatter;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of limiting sensitivity results. Its column identifiers are the columns' ColumnInfo.
 */
public class LSTableModel extends DefaultTableModel {
    /**
     * The formatter for a column, made from that column's ColumnInfo identifier.
     */
    public ValueFormatter getValueFormatter(int column) {
        // Each column identifier must be a cscattributes ColumnInfo, or the cast fails; each call
        // makes a new formatter.
        return new ValueFormatter((ColumnInfo) columnIdentifiers.get(column));
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
