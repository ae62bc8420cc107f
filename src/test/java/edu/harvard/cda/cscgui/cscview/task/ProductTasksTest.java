/*
 * Runs the data product tasks with the shared components and the catalog server from TestSupport,
 * which reads its files from stubs/server/data/archive. It covers browsing packages into a
 * ProductTableModel and refusing rows when memory is low. It also covers downloading packages as
 * one zip per request, stopping a download partway, saving one file uncompressed, and retrieving
 * preview images. Each task is started with execute, and the test waits through closeDialogsUntil,
 * which closes and records message dialogs. Browse statuses follow WorkerFinishedEvent: 1 done, 3
 * failed.
 */
package edu.harvard.cda.cscgui.cscview.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import edu.harvard.cda.cscattributes.DataProduct;
import edu.harvard.cda.cscattributes.L3CatalogPackageRequest;
import edu.harvard.cda.cscgui.cscview.TestSupport;
import edu.harvard.cda.cscgui.cscview.products.ProductTableModel;
import edu.harvard.cda.cscgui.cscview.results.preview.SourcePreview;
import edu.harvard.cda.cscgui.cscview.utils.CSCComponents;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductTasksTest {
  /**
   * The archive that the server reads from; tests compare names, sizes and bytes against its
   * files.
   */
  private static final File ARCHIVE = new File("stubs/server/data/archive");
  private static CSCComponents comps;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void startUp() throws Exception {
    comps = TestSupport.sharedComponents();
  }

  private static List<String> zipEntries(File file) throws IOException {
    List<String> names = new ArrayList<String>();
    // Entry names are gathered in the order they appear in the zip.
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
        names.add(entry.getName());
    }
    return names;
  }

  /** Runs a browse and gives the finish status that it reports; dialogs go into the list. */
  private static int browse(ProductTableModel model, CSCComponents comps, List<String> dialogs, String... packageSets) throws Exception {
    L3CatalogPackageRequest[] requests = new L3CatalogPackageRequest[packageSets.length];
    // One request is made per package set; each set is a comma-separated list of source/product
    // paths.
    for (int index = 0; index < requests.length; index++)
      requests[index] = new L3CatalogPackageRequest(packageSets[index], "2.1");
    // The task reports its finish status through this callback. Completing a future lets the wait
    // below stop as soon as the status arrives, and get returns it.
    CompletableFuture<Integer> status = new CompletableFuture<Integer>();
    new LoadProductsTask(requests, model, status::complete, comps).execute();
    dialogs.addAll(TestSupport.closeDialogsUntil(status::isDone));
    return status.get();
  }

  @Test
  public void browseFillsTheTableWithARowPerFile() throws Exception {
    ProductTableModel model = new ProductTableModel(comps.getMemoryManager());
    List<String> dialogs = new ArrayList<String>();
    // Three rows, one per file: two from the first package set and one from the second; status 1
    // is done.
    assertEquals(1, browse(model, comps, dialogs, "src_000001/regevt,src_000001/srcimg", "src_000002/regevt"));
    assertEquals(new ArrayList<String>(), dialogs);
    assertEquals(3, model.getRowCount());
    File events = new File(ARCHIVE, "src_000001/regevt/src_000001_regevt3.fits.gz");
    // Each row holds the file name, the product type, a size equal to the archive file's length in
    // bytes, and the source.
    assertEquals(Arrays.asList(events.getName(), "regevt", events.length(), "src_000001"),
      Arrays.asList(model.getValueAt(0, 0), model.getValueAt(0, 1), model.getValueAt(0, 2), model.getValueAt(0, 3)));
    assertEquals("src_000001_srcimg.png", model.getValueAt(1, 0));
    assertEquals("src_000002", model.getValueAt(2, 3));
  }

  @Test
  public void browseOfAMissingProductWarnsAndFails() throws Exception {
    List<String> dialogs = new ArrayList<String>();
    // A product the server lacks gives status 3, failed, and one warning dialog.
    assertEquals(3, browse(new ProductTableModel(comps.getMemoryManager()), comps, dialogs, "src_999999/regevt"));
    assertEquals(Arrays.asList("The requested file was not found"), dialogs);
  }

  @Test
  public void lowMemoryClearsTheImageCacheAndRefusesRows() throws Exception {
    // With a threshold of Long.MAX_VALUE every memory check sees low memory. The property is read
    // when the MemoryManager is built, so it is cleared right after the components are made, which
    // keeps other tests unaffected.
    System.setProperty("cscview.lowMemoryBytes", String.valueOf(Long.MAX_VALUE));
    CSCComponents lowMemory;
    try {
      lowMemory = new CSCComponents(TestSupport.appProperties());
    } finally {
      System.clearProperty("cscview.lowMemoryBytes");
    }
    // A cached image is put in so the test can see the low-memory check empty the cache.
    lowMemory.getLoadedImages().put("preview", new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
    ProductTableModel model = new ProductTableModel(lowMemory.getMemoryManager());
    List<String> dialogs = new ArrayList<String>();
    browse(model, lowMemory, dialogs, "src_000001/regevt,src_000001/srcimg", "src_000002/regevt");
    // the browse stops at the first refused row, with one dialog
    assertEquals(Arrays.asList("Insufficient memory to finish browse. Please select fewer sources or data products."), dialogs);
    // No row is added, and the image cache is empty afterwards.
    assertEquals(0, model.getRowCount());
    assertTrue(lowMemory.getLoadedImages().isEmpty());
  }

  @Test
  public void packageDownloadWritesAFilePerRequest() throws Exception {
    List<L3CatalogPackageRequest> requests = Arrays.asList(
      new L3CatalogPackageRequest("src_000001/regevt,src_000001/srcimg", "2.1"),
      new L3CatalogPackageRequest("src_000002/regevt", "2.1"));
    File requested = new File(folder.getRoot(), "products.zip");
    // Two requests give two files named after the chosen file plus .1_of_2 and .2_of_2.
    DownloadPackageTask task = new DownloadPackageTask(requests, requested, comps);
    task.execute();
    assertEquals(new ArrayList<String>(), TestSupport.closeDialogsUntil(task::isDone));

    File first = new File(folder.getRoot(), "products.zip.1_of_2");
    File second = new File(folder.getRoot(), "products.zip.2_of_2");
    assertEquals(Arrays.asList("src_000001/regevt/src_000001_regevt3.fits.gz", "src_000001/srcimg/src_000001_srcimg.png"), zipEntries(first));
    assertEquals(Arrays.asList("src_000002/regevt/src_000002_regevt3.fits.gz"), zipEntries(second));
    assertEquals("finished", TestSupport.itemState(comps.getDownloadManager(), first));
    assertEquals("finished", TestSupport.itemState(comps.getDownloadManager(), second));

    // With a single request the file keeps the chosen name with no suffix.
    task = new DownloadPackageTask(requests.subList(1, 2), requested, comps);
    task.execute();
    assertEquals(new ArrayList<String>(), TestSupport.closeDialogsUntil(task::isDone));
    assertEquals(Arrays.asList("src_000002/regevt/src_000002_regevt3.fits.gz"), zipEntries(requested));
    assertEquals("finished", TestSupport.itemState(comps.getDownloadManager(), requested));
  }

  @Test
  public void stopEndsThePackageDownloadWithoutAnError() throws Exception {
    final CountDownLatch requestArrived = new CountDownLatch(1);
    final CountDownLatch stopped = new CountDownLatch(1);
    // Holds each /csccli/retrieve request, for up to 30 seconds, until the test has pressed stop,
    // so the stop happens while the first download is under way.
    Filter holdRetrieve = new Filter() {
      public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/csccli/retrieve")) {
          requestArrived.countDown();
          try {
            stopped.await(30, TimeUnit.SECONDS);
          } catch (InterruptedException ex) {
            throw new IOException(ex);
          }
        }
        chain.doFilter(exchange);
      }

      public String description() {
        return "holds retrieve requests until the download is stopped";
      }
    };
    // The filter is added to the shared server, so the finally block removes it to keep later
    // tests unaffected.
    TestSupport.server().getContext().getFilters().add(holdRetrieve);
    try {
      List<L3CatalogPackageRequest> requests = Arrays.asList(
        new L3CatalogPackageRequest("src_000001/regevt", "2.1"), new L3CatalogPackageRequest("src_000002/regevt", "2.1"));
      File requested = new File(folder.getRoot(), "stopped.zip");
      DownloadPackageTask task = new DownloadPackageTask(requests, requested, comps);
      task.execute();
      // Waits until the first request has reached the server before looking up its download item.
      assertTrue(requestArrived.await(30, TimeUnit.SECONDS));
      File first = new File(folder.getRoot(), "stopped.zip.1_of_2");
      JButton stop = TestSupport.components(TestSupport.item(comps.getDownloadManager(), first), JButton.class).get(0);
      // The stop button is clicked on the event thread, and only then is the held request let
      // through.
      javax.swing.SwingUtilities.invokeAndWait(stop::doClick);
      stopped.countDown();

      // Stopping shows no dialog, marks the first item stopped, and the second file is never
      // written.
      assertEquals(new ArrayList<String>(), TestSupport.closeDialogsUntil(task::isDone));
      assertEquals("stopped", TestSupport.itemState(comps.getDownloadManager(), first));
      assertFalse(new File(folder.getRoot(), "stopped.zip.2_of_2").exists());
    } finally {
      // Counting down again frees a held request if an assertion failed before the first count
      // down.
      stopped.countDown();
      TestSupport.server().getContext().getFilters().remove(holdRetrieve);
    }
  }

  @Test
  public void singleFileIsWrittenUncompressed() throws Exception {
    File outfile = new File(folder.getRoot(), "events.fits");
    // The archive holds this file gzip-compressed, and the saved file must equal its decompressed
    // bytes.
    DownloadSingleFileTask task = new DownloadSingleFileTask("src_000002_regevt3.fits.gz", "regevt", "2.1", outfile, comps);
    task.execute();
    assertEquals(new ArrayList<String>(), TestSupport.closeDialogsUntil(task::isDone));
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(ARCHIVE, "src_000002/regevt/src_000002_regevt3.fits.gz")))) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(outfile.toPath()));
    }
    assertEquals("finished", TestSupport.itemState(comps.getDownloadManager(), outfile));
  }

  @Test
  public void previewsAddADisplayPerImageRetrieved() throws Exception {
    // The second entry of the data product list is passed as the product for the preview images.
    DataProduct sourceImage = comps.getDataProductList().get(1);
    SourcePreview preview = new SourcePreview();
    RetrievePreviewImagesTask task = new RetrievePreviewImagesTask(
      comps.getAppProperties().getProperty("serverURLBase") + "/csccli/retrieveFile",
      new String[] { "src_000001_srcimg.png", "src_000002_srcimg.png" }, sourceImage, "2.1", preview);
    task.execute();
    // get waits for the task and gives the images it retrieved: one image, 16 pixels wide, for the
    // two names asked.
    List<BufferedImage> images = task.get();
    // process() runs on the event thread a little after the images are published
    assertEquals(new ArrayList<String>(), TestSupport.closeDialogsUntil(() -> 0 < preview.getComponentCount()));
    assertEquals(1, images.size());
    assertEquals(16, images.get(0).getWidth());
    // One display is added for the one image retrieved.
    assertEquals(1, preview.getComponentCount());
  }
}
