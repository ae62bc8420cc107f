/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

/**
 * One type of archive data product.
 */
public class DataProduct {
    private String productType;

    public DataProduct(String productType) {
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }
}
