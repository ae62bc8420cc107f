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
 * The data products of a release, read from its data_products.xml: a Properties XML file whose
 * "products" entry lists the product types. A null or unreadable URL gives no products.
 */
public class DataProductList {
    private List<DataProduct> products = new ArrayList<DataProduct>();

    public DataProductList(URL dataProductsURL) {
        if (dataProductsURL == null)
            return;
        Properties properties = new Properties();
        try {
            InputStream in = dataProductsURL.openStream();
            try {
                properties.loadFromXML(in);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        for (String productType : properties.getProperty("products", "").split(",")) {
            if (!productType.isEmpty())
                products.add(new DataProduct(productType));
        }
    }

    public List<DataProduct> getProducts() {
        return products;
    }
}
