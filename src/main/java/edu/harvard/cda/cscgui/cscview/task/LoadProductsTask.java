package edu.harvard.cda.cscgui.cscview.task;

import edu.harvard.cda.cscattributes.ArchiveBrowseOutput;
import edu.harvard.cda.cscattributes.L3CatalogPackageRequest;
import edu.harvard.cda.cscgui.cscview.products.ProductTableModel;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;
import edu.harvard.cda.cscgui.cscview.utils.LowMemoryException;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

/**
 * Task for retrieving products
 */
public class LoadProductsTask extends ArchiveBrowseTask {
  boolean hadError;
  ProductTableModel model;
  WorkerFinishedEvent event;
  CSCComponents comps;
  Exception errorException;
  
  /**
   * @param archiveRequests the package requests to browse
   * @param model the product table model for the product display table
   * @param event the results event
   * @param comps display components
   */
  public LoadProductsTask(L3CatalogPackageRequest[] archiveRequests, ProductTableModel model, WorkerFinishedEvent event, CSCComponents comps) {
    // The server base URL comes from the "serverURLBase" application property.
    super(comps.getAppProperties().getProperty("serverURLBase"), archiveRequests);
    this.model = model;
    this.event = event;
    this.errorException=null;
    this.comps=comps;
  }

  /**
   * Did this task catch an exception
   */
  public boolean hadError(){ 
    // True after an interrupt, an execution failure, or a low-memory failure in process.
    return errorException!=null;
  }
  
  /**
   * Called by the GUI when the task is finished
   */
  public void done() {
    //Check whether program was canceled
    if(!this.isCancelled()) {
      try {
        //Get the outcome (which is not used)
        get();
        
        //Signal success if an event was passed
        if(event!=null) {
          event.finish(1);
        }
      } catch (InterruptedException ex) {
        //If anything went wrong exit with a failure message
        errorException=ex;
        JOptionPane.showMessageDialog(null,"This thread was interrupted while searching for products.", "Error during search",JOptionPane.ERROR_MESSAGE);
        
        //Signal failure if an event was passed
        if(event!=null) {
          event.finish(3);
        }
      } catch (ExecutionException ex) {
        //check and see if the error was a 404
        boolean notFound=false;
        Throwable cause=ex.getCause();
        if (cause instanceof HttpResponseException) {
          HttpResponseException httpResponseException=(HttpResponseException)cause;
          // A 404 is reported as a warning about a missing file. Every other failure is reported
          // as an internal error.
          notFound = HttpStatus.SC_NOT_FOUND == httpResponseException.getStatusCode();
        }
        
        //Store exception for hadError()
        errorException=ex;
        
        //If anything went wrong exit with a failure message,  
        //modify message slightly for missing file.
        String message = notFound ?
          "The requested file was not found" :
          "There was an internal error searching for products.";
        String title = "Error during search";
        int messageType = notFound ?
          JOptionPane.WARNING_MESSAGE :
          JOptionPane.ERROR_MESSAGE;
        JOptionPane.showMessageDialog(null, message, title, messageType);
        
        //Signal failure if an event was passed
        if(event!=null) {
          event.finish(3);
        }
      }
    } else {
      //If the search was canceled, signal cancellation
      if(event!=null) {
        event.finish(2);
      }
    }
  }

  /**
   * Called each time results are added.
   * 
   * @param chunks chunks of package meta data to be added to the product
   *   display table.
   */
  protected void process(List<ArchiveBrowseOutput[]> chunks) {
    // if task is not cancelled add chunks of results to the table
    if (!isCancelled()) {
      for (ArchiveBrowseOutput[] archiveBrowseOutputs : chunks) {
        for (ArchiveBrowseOutput archiveBrowseOutput : archiveBrowseOutputs) {
          // Null entries in a chunk are skipped.
          if (null != archiveBrowseOutput) {
            try {
              model.addRow(archiveBrowseOutput.getFilename(),
                           archiveBrowseOutput.getFiletype(),
                           archiveBrowseOutput.getFilesize().longValue(),
                           archiveBrowseOutput.getProductId() 
              );
            } catch (LowMemoryException ex) {
              // The browse stops at the first row that fails this way: one dialog, and no more
              // rows or requests. Cancelled before the dialog, whose modal loop may run the next
              // process call.
              errorException = ex;
              cancel(true);
              JOptionPane.showMessageDialog(null, 
                                            "Insufficient memory to finish browse." 
                                            + " Please select fewer sources or data products.", 
                                            "Out of memory",
                                            JOptionPane.ERROR_MESSAGE);
              return;
            }
          }
        }
      }
    } else if(event!=null) {
      event.finish(2);
    }
  }  
  
}
