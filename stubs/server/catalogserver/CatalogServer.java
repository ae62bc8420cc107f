/*
 * Stand-in for the catalog server: a small HTTP server that answers the client's /csccli requests,
 * computing each answer from the request and its data folder (releases.json, catalog.sql and the
 * archive products under archive/<product id>/<file type>/). Queries run in an in-memory H2
 * database loaded from catalog.sql.
 */
package catalogserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.DefaultValueInfo;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StarTableFactory;
import uk.ac.starlink.table.jdbc.JDBCFormatter;
import uk.ac.starlink.table.jdbc.SequentialResultSetStarTable;
import uk.ac.starlink.table.jdbc.WriteMode;
import uk.ac.starlink.util.ByteArrayDataSource;
import uk.ac.starlink.votable.DataFormat;
import uk.ac.starlink.votable.VOSerializer;
import uk.ac.starlink.votable.VOStarTable;
import uk.ac.starlink.votable.VOTableWriter;

public class CatalogServer {
    /** The path of the limiting-sensitivity request. */
    public static final String LIMITING_SENSITIVITY_PATH = "/csccli/limitingSensitivity";

    private final HttpServer server;
    private final HttpContext context;
    private final File dataDir;

    /**
     * A server on the loopback address; port 0 takes a free port.
     */
    public CatalogServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        context = server.createContext("/csccli/", this::handle);
    }

    /** Starts a server: the port (8085 by default) and the data folder (stubs/server/data). */
    public static void main(String[] args) throws IOException {
        CatalogServer server = new CatalogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085,
                                                 new File(args.length > 1 ? args[1] : "stubs/server/data"));
        server.start();
        System.out.println("Catalog server stand-in at http://localhost:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The context of every request, where filters can be added. */
    public HttpContext getContext() {
        return context;
    }

    /** A failed request: its status and its text/plain message. */
    static class RequestException extends Exception {
        final int status;

        RequestException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/csccli/releases")) {
                send(exchange, 200, "application/json", Files.readAllBytes(new File(dataDir, "releases.json").toPath()));
                return;
            }
            Request request = new Request(exchange);
            if (path.equals("/csccli/browse"))
                send(exchange, 200, "application/json", browse(request));
            else if (path.equals("/csccli/retrieve"))
                send(exchange, 200, "application/zip", retrieve(request));
            else if (path.equals("/csccli/retrieveFile"))
                send(exchange, 200, "application/octet-stream", retrieveFile(request));
            else if (path.equals("/csccli/getProperties"))
                getProperties(exchange, request);
            else if (path.equals(LIMITING_SENSITIVITY_PATH))
                send(exchange, 200, "text/xml", limitingSensitivity(request));
            else
                throw new RequestException(404, "No such request: " + path);
        } catch (RequestException ex) {
            send(exchange, ex.status, "text/plain", ex.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The fields of a POSTed form, url-encoded or multipart, and the files of a multipart form,
     * keyed by file name.
     */
    static class Request {
        final Map<String, String> fields = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        Request(HttpExchange exchange) throws IOException {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (contentType.startsWith("multipart/form-data") && boundary.find()) {
                for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                    int headerEnd = part.indexOf("\r\n\r\n");
                    if (headerEnd < 0)
                        continue;
                    String headers = part.substring(0, headerEnd);
                    byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers);
                    if (filename.find())
                        files.put(filename.group(1), content);
                    else if (name.find())
                        fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            } else {
                for (String pair : body.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    if (nameValue.length == 2)
                        fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                                   URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
        }

        String required(String name) throws RequestException {
            String value = fields.get(name);
            if (value == null || value.isEmpty())
                throw new RequestException(400, "Missing parameter " + name);
            return value;
        }
    }

    /**
     * Checks that a version names a release of releases.json, or is "current"; an absent version
     * is let through when it may be left out.
     */
    private void checkVersion(String version, boolean required) throws IOException, RequestException {
        if (version == null && !required)
            return;
        if ("current".equals(version))
            return;
        String releases = new String(Files.readAllBytes(new File(dataDir, "releases.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement release : JsonParser.parseString(releases).getAsJsonArray())
            if (release.getAsJsonObject().get("version").getAsString().equals(version))
                return;
        throw new RequestException(400, "Unknown version " + version);
    }

    /**
     * The product folders that a package set names: comma-separated "product id/file type" paths
     * under archive/.
     */
    private List<File> productFolders(Request request) throws IOException, RequestException {
        checkVersion(request.fields.get("version"), false);
        List<File> folders = new ArrayList<File>();
        for (String product : request.required("packageset").split(",")) {
            File folder = new File(new File(dataDir, "archive"), product.trim());
            if (!folder.isDirectory())
                throw new RequestException(404, "No such product " + product);
            folders.add(folder);
        }
        return folders;
    }

    private static File[] sortedFiles(File folder) {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        return files;
    }

    /** One JSON object per file of the named product folders. */
    private byte[] browse(Request request) throws IOException, RequestException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonWriter json = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        json.beginArray();
        for (File folder : productFolders(request)) {
            for (File file : sortedFiles(folder)) {
                json.beginObject()
                    .name("filename").value(file.getName())
                    .name("filetype").value(folder.getName())
                    .name("filesize").value(file.length())
                    .name("productId").value(folder.getParentFile().getName())
                    .endObject();
            }
        }
        json.endArray();
        json.close();
        return out.toByteArray();
    }

    /** A zip of the files of the named product folders. */
    private byte[] retrieve(Request request) throws IOException, RequestException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (File folder : productFolders(request)) {
            for (File file : sortedFiles(folder)) {
                zip.putNextEntry(new ZipEntry(folder.getParentFile().getName() + "/" + folder.getName() + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        zip.close();
        return out.toByteArray();
    }

    /** One file of the archive, found by its name and type; gunzipped when asked. */
    private byte[] retrieveFile(Request request) throws IOException, RequestException {
        checkVersion(request.fields.get("version"), false);
        String filename = request.required("filename");
        String filetype = request.required("filetype");
        for (File product : sortedFiles(new File(dataDir, "archive"))) {
            File file = new File(new File(product, filetype), filename);
            if (file.isFile()) {
                InputStream in = new FileInputStream(file);
                if ("true".equals(request.fields.get("uncompress")) && filename.endsWith(".gz"))
                    in = new GZIPInputStream(in);
                try {
                    return in.readAllBytes();
                } finally {
                    in.close();
                }
            }
        }
        throw new RequestException(404, "No such file " + filename);
    }

    /**
     * An in-memory database with the catalog, and the uploaded table "table1", if any, as
     * user_table; userColumns gets the SQL name of each of its columns.
     */
    private Connection openCatalog(Request request, Map<String, String> userColumns) throws IOException, SQLException {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:;DATABASE_TO_LOWER=TRUE");
        Statement statement = connection.createStatement();
        String script = new String(Files.readAllBytes(new File(dataDir, "catalog.sql").toPath()), StandardCharsets.UTF_8);
        for (String sql : script.split(";\\s*\n"))
            if (!sql.isBlank())
                statement.execute(sql);
        byte[] upload = request.files.get("table1");
        if (upload != null) {
            StarTable userTable = new StarTableFactory().makeStarTable(new ByteArrayDataSource("table1", upload), "votable");
            new JDBCFormatter(connection, userTable).createJDBCTable("user_table", WriteMode.CREATE);
            ResultSetMetaData created = statement.executeQuery("SELECT * FROM user_table WHERE 1 = 0").getMetaData();
            for (int column = 0; column < userTable.getColumnCount(); column++)
                userColumns.put(userTable.getColumnInfo(column).getName(), created.getColumnName(column + 1));
        }
        return connection;
    }

    /**
     * Runs the query over the catalog, and writes its result as VOTable ("votable") or as
     * tab-separated text ("txt"), nulls shown as nullAppearance. A failing query is a 400.
     */
    private void getProperties(HttpExchange exchange, Request request) throws Exception {
        checkVersion(request.fields.get("version"), true);
        String format = request.required("outputFormat");
        if (!format.equals("votable") && !format.equals("txt"))
            throw new RequestException(400, "Unknown outputFormat " + format);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Connection connection = openCatalog(request, new HashMap<String, String>())) {
            ResultSet resultSet = connection.createStatement().executeQuery(request.required("query"));
            if (format.equals("votable")) {
                new VOTableWriter(DataFormat.TABLEDATA, true).writeStarTable(new SequentialResultSetStarTable(resultSet), out);
            } else {
                Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                ResultSetMetaData metaData = resultSet.getMetaData();
                String nullAppearance = request.fields.getOrDefault("nullAppearance", "");
                for (int column = 1; column <= metaData.getColumnCount(); column++)
                    writer.write(metaData.getColumnLabel(column) + (column < metaData.getColumnCount() ? "\t" : "\n"));
                while (resultSet.next()) {
                    for (int column = 1; column <= metaData.getColumnCount(); column++) {
                        Object value = resultSet.getObject(column);
                        writer.write((value == null ? nullAppearance : value) + (column < metaData.getColumnCount() ? "\t" : "\n"));
                    }
                }
                writer.flush();
            }
        } catch (SQLException ex) {
            throw new RequestException(400, ex.getMessage());
        }
        send(exchange, 200, format.equals("txt") ? "text/tab-separated-values" : "text/xml", out.toByteArray());
    }

    /** An SQL identifier in double quotes. */
    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * For each row of the uploaded table that found a sky cell within the radius, its position and
     * ID with the best (lowest) limiting sensitivity of those cells, as a VOTable whose position
     * columns form one GROUP, with the row count and the count of rows that found a cell as PARAMs.
     */
    private byte[] limitingSensitivity(Request request) throws Exception {
        checkVersion(request.required("version"), true);
        if (!request.files.containsKey("table1"))
            throw new RequestException(400, "Missing the uploaded table");
        double radius = Double.parseDouble(request.required("SR"));
        String units = request.required("SR_UNITS");
        List<String> unitNames = Arrays.asList("arcsec", "arcmin", "deg");
        if (!unitNames.contains(units))
            throw new RequestException(400, "Unknown SR_UNITS " + units);
        double radiusDeg = radius * new double[] { 1.0 / 3600.0, 1.0 / 60.0, 1.0 }[unitNames.indexOf(units)];
        Map<String, String> userColumns = new HashMap<String, String>();
        List<String> columns = new ArrayList<String>(Arrays.asList(request.required("RA"), request.required("DEC")));
        if (request.fields.get("ID") != null)
            columns.add(request.fields.get("ID"));
        RowListStarTable table;
        int rows = 0;
        try (Connection connection = openCatalog(request, userColumns)) {
            StringBuilder sql = new StringBuilder("SELECT ");
            for (String column : columns) {
                if (!userColumns.containsKey(column))
                    throw new RequestException(400, "No column " + column + " in the uploaded table");
                sql.append("u.").append(quote(userColumns.get(column))).append(" AS ").append(quote("user_table." + column)).append(", ");
            }
            String ra = "u." + quote(userColumns.get(columns.get(0)));
            String dec = "u." + quote(userColumns.get(columns.get(1)));
            sql.append("(SELECT MIN(l.lim_sens_b) FROM lim_sens l WHERE DEGREES(ACOS(LEAST(1.0, SIN(RADIANS(l.dec)) * SIN(RADIANS(")
                .append(dec).append(")) + COS(RADIANS(l.dec)) * COS(RADIANS(").append(dec).append(")) * COS(RADIANS(l.ra - ")
                .append(ra).append("))))) <= ?) AS ").append(quote("lim_sens.lim_sens_b")).append(" FROM user_table u");
            PreparedStatement statement = connection.prepareStatement(sql.toString());
            statement.setDouble(1, radiusDeg);
            ResultSet resultSet = statement.executeQuery();
            ResultSetMetaData metaData = resultSet.getMetaData();
            ColumnInfo[] columnInfos = new ColumnInfo[metaData.getColumnCount()];
            for (int column = 0; column < columnInfos.length; column++) {
                columnInfos[column] = new ColumnInfo(metaData.getColumnLabel(column + 1),
                                                     Class.forName(metaData.getColumnClassName(column + 1)), null);
                columnInfos[column].setAuxDatum(new DescribedValue(VOStarTable.ID_INFO, "col" + column));
            }
            table = new RowListStarTable(columnInfos);
            while (resultSet.next()) {
                rows++;
                Object[] row = new Object[columnInfos.length];
                for (int column = 0; column < row.length; column++)
                    row[column] = resultSet.getObject(column + 1);
                if (row[row.length - 1] != null)
                    table.addRow(row);
            }
        } catch (SQLException ex) {
            throw new RequestException(400, ex.getMessage());
        }
        table.setParameter(new DescribedValue(new DefaultValueInfo("userTableRowCount", Integer.class), rows));
        table.setParameter(new DescribedValue(new DefaultValueInfo("distinctUserTableMatches", Integer.class), (int) table.getRowCount()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        VOSerializer serializer = VOSerializer.makeSerializer(DataFormat.TABLEDATA, table);
        writer.write("<?xml version=\"1.0\"?>\n<VOTABLE version=\"1.3\" xmlns=\"http://www.ivoa.net/xml/VOTable/v1.3\">\n<RESOURCE>\n<TABLE>\n");
        serializer.writeParams(writer);
        serializer.writeFields(writer);
        writer.write("<GROUP ID=\"position\" utype=\"stc:AstroCoords\">\n<FIELDref ref=\"col0\"/>\n<FIELDref ref=\"col1\"/>\n</GROUP>\n");
        serializer.writeInlineDataElement(writer);
        writer.write("</TABLE>\n</RESOURCE>\n</VOTABLE>\n");
        writer.flush();
        return out.toByteArray();
    }
}
