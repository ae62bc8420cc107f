/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One file of an archive product, as the server's browse lists it.
 */
public class ArchiveBrowseOutput {
    private String filename;
    private String filetype;
    private BigDecimal filesize;
    private String productId;
    private Date fileTimestamp;
    private Date filePublicDate;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public BigDecimal getFilesize() {
        return filesize;
    }

    public void setFilesize(BigDecimal filesize) {
        this.filesize = filesize;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setFileTimestamp(Date fileTimestamp) {
        this.fileTimestamp = fileTimestamp;
    }

    public void setFilePublicDate(Date filePublicDate) {
        this.filePublicDate = filePublicDate;
    }
}
