package edu.harvard.cda.cscgui.cscview.results.preview;

import edu.harvard.cda.cscattributes.DataProduct;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel of preview images of a source's data products, one display per image.
 */
public class SourcePreview extends JPanel {
    public SourcePreview() {
        super(new FlowLayout(FlowLayout.LEFT));
    }

    /**
     * Adds a display of the image with its file name and product type. A null image is shown as
     * "No preview".
     */
    public void addSourcePreviewDisplay(BufferedImage image, String filename, DataProduct product) {
        JPanel display = new JPanel(new BorderLayout());
        // The image may be null, but the product must not be.
        display.add(image == null ? new JLabel("No preview") : new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
        display.add(new JLabel(filename + " (" + product.getProductType() + ")"), BorderLayout.SOUTH);
        add(display);
        // Without revalidate the new display is not laid out.
        revalidate();
    }
}
