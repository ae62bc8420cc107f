/*
 * Draws each table cell with the text its model column's formatter gives, keeping the default
 * renderer's colours and borders.
 */
package edu.harvard.cda.cscgui.cscview.results;

import edu.harvard.cda.cscout.ValueFormatter;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws each cell with the formatter of its model column.
 */
public class ValueFormatterTableCellRenderer extends DefaultTableCellRenderer {
    /**
     * One formatter per model column, indexed by model column number.
     */
    private ValueFormatter[] valueFormatters;

    public ValueFormatterTableCellRenderer(ValueFormatter[] valueFormatters) {
        this.valueFormatters = valueFormatters;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The view index is turned into a model index so the formatter still matches after columns
        // are moved; model column 2 dragged to view position 0 still uses valueFormatters[2].
        setText(valueFormatters[table.convertColumnIndexToModel(column)].format(value));
        return this;
    }
}
