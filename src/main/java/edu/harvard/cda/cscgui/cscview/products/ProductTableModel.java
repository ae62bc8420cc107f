package edu.harvard.cda.cscgui.cscview.products;

import edu.harvard.cda.cscgui.cscview.utils.LowMemoryException;
import edu.harvard.cda.cscgui.cscview.utils.MemoryManager;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the archive files found for the chosen products.
 */
public class ProductTableModel extends DefaultTableModel {
    private MemoryManager memoryManager;

    public ProductTableModel(MemoryManager memoryManager) {
        super(new Object[] { "Filename", "Type", "Size", "Product ID" }, 0);
        this.memoryManager = memoryManager;
    }

    /**
     * Adds a row once the memory manager finds enough free memory.
     */
    public void addRow(String filename, String filetype, long filesize, String productId) throws LowMemoryException {
        // A LowMemoryException here means no row is added, so the table stops growing.
        memoryManager.checkMemory();
        // The values go in the order of the four column names.
        addRow(new Object[] { filename, filetype, filesize, productId });
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
