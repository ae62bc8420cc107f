/*
 * Multipart body that writes the upload resource's table as VOTable XML at send time, under the
 * filename "table1". It declares a US-ASCII charset and 7bit transfer encoding. It also reports an
 * unknown length, because the size of the serialized table is not known before it is written.
 */
package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscgui.cscview.query.crossmatch.CrossMatchClientUploadResource;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;

import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.votable.VOTableWriter;

public class UploadResourceContentBody extends AbstractContentBody {
    
    private CrossMatchClientUploadResource uploadResource;
    
    public UploadResourceContentBody(CrossMatchClientUploadResource uploadResource) {
        super(ContentType.TEXT_XML);
        this.uploadResource = uploadResource;
    }
    
    @Override  
    public String getFilename() {  
        return "table1";  
    }  
    
    @Override  
    public void writeTo(OutputStream outputStream) throws IOException {  
        // The table is read from the resource each time the body is written, not when the body is
        // constructed.
        StarTable starTable = uploadResource.getStarTable();  
        VOTableWriter voTableWriter = new VOTableWriter();  
        voTableWriter.writeStarTable(starTable, outputStream);  
    }  
    
    @Override  
    public String getCharset() {  
        return "us-ascii";  
    }  
    
    @Override  
    public String getTransferEncoding() {  
        return "7bit";  
    }  
    
    @Override  
    public long getContentLength() {  
        // -1 means the length is unknown, so no length is computed up front.
        return -1;  
    }  
}
