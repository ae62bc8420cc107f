/*
 * Sizes JTable columns to their content. For each column it renders the header and every cell,
 * takes the widest preferred width, and sets the column's preferred width to that plus the
 * intercell spacing and 4.
 */
package edu.harvard.cda.cscgui.cscview.utils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Helpers for JTables.
 */
public class TableUtils {
    /**
     * Sets each column's preferred width to the widest of its header and its cells.
     */
    public static void initColumnSizes(JTable table) {
        for (int column = 0; column < table.getColumnCount(); column++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);
            TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
            if (headerRenderer == null)
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            // The header renderer is called with row -1, the header row, so it draws the header
            // text rather than a cell.
            Component header = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
            int width = header.getPreferredSize().width;
            for (int row = 0; row < table.getRowCount(); row++) {
                // prepareRenderer applies the table's own settings to the renderer, so the
                // measured width matches what is drawn. Every row is rendered, so cost grows with
                // the row count.
                Component cell = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                width = Math.max(width, cell.getPreferredSize().width);
            }
            tableColumn.setPreferredWidth(width + table.getIntercellSpacing().width + 4);
        }
    }
}
