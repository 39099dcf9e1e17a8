// Stand-in for Azure Synapse's JDBC driver (jdbc:sqlserver://host;databaseName=db;dfsEndpoint=URL): SQL runs on an
// in-JVM H2 database in SQL Server mode. The PolyBase statements are carried out: credentials, data sources and file
// formats are kept by name; an external table over an abfss:// data source is a table filled from the delimited files of
// its folder, read from the ADLS Gen2 service at dfsEndpoint; over a Blob data source (wasbs://container@account... or
// https://account.blob.../container) from the Blob service at blobEndpoint (path style, signed with the credential's
// secret as the account key); CREATE TABLE ... WITH (options) AS SELECT drops the
// warehouse's table options.
package servers.warehouse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SynapseDriver extends WarehouseDriver {

    static {
        register(new SynapseDriver());
    }

    /**
     * Only statements in exactly these layouts are recognised, with IDENTITY followed by SECRET.
     * Synapse takes any spacing and option order, accepts a credential with no SECRET, and
     * requires a database master key first, which this stub never checks.
     */
    private static final Pattern CREDENTIAL = Pattern.compile("(?is)CREATE DATABASE SCOPED CREDENTIAL (\\S+) WITH IDENTITY = '.*?', SECRET = '(.*)'");

    private static final Pattern SOURCE = Pattern.compile(
            "(?is)CREATE EXTERNAL DATA SOURCE (\\S+) WITH \\(TYPE=HADOOP, LOCATION = '(\\w+)://([^@']+)@([^.']+)\\.[^']*', CREDENTIAL = (\\S+)\\)");

    private static final Pattern BLOB_SOURCE = Pattern.compile(
            "(?is)CREATE EXTERNAL DATA SOURCE (\\S+) WITH \\(TYPE=HADOOP, LOCATION = 'https://([^.']+)\\.blob\\.[^/']*/([^/']+)/?', CREDENTIAL = (\\S+)\\)");

    private static final Pattern BLOB_NAME = Pattern.compile("<Name>([^<]*)</Name>");

    /**
     * Of the DelimitedText options only FIELD_TERMINATOR and STRING_DELIMITER are kept; FIRST_ROW,
     * DATE_FORMAT, USE_TYPE_DEFAULT, ENCODING and DATA_COMPRESSION, which Synapse applies, are
     * ignored.
     */
    private static final Pattern FORMAT = Pattern.compile(
            "(?is)CREATE EXTERNAL FILE FORMAT (\\S+) WITH \\(FORMAT_TYPE = DelimitedText, FORMAT_OPTIONS \\(FIELD_TERMINATOR = '((?:[^']|'')*)', (?:STRING_DELIMITER = '((?:[^']|'')*)',)?.*");

    private static final Pattern EXTERNAL_TABLE = Pattern.compile(
            "(?is)CREATE EXTERNAL TABLE (\\[.+?\\]) (\\(.*\\))\\s+WITH \\(LOCATION='(.*?)', DATA_SOURCE=(\\S+), FILE_FORMAT= (\\S+)\\)");

    private static final Pattern DROP = Pattern.compile("(?is)DROP (EXTERNAL TABLE|EXTERNAL FILE FORMAT|EXTERNAL DATA SOURCE|DATABASE SCOPED CREDENTIAL) \\[(.+)\\]");

    private static final Pattern CTAS = Pattern.compile("(?is)CREATE TABLE (\\[.+?\\]) WITH \\((.*)\\) AS (SELECT .*)");

    private static final Pattern NAME = Pattern.compile("\"name\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Database -> kind -> name -> definition (credential: "", source: {scheme, fs, account}, format: {terminator, delimiter}). */
    private final Map<String, Map<String, Map<String, String[]>>> objects = new ConcurrentHashMap<>();

    @Override
    protected String prefix() {
        return "jdbc:sqlserver:";
    }

    @Override
    protected String h2Settings() {
        return "MODE=MSSQLServer";
    }

    /**
     * These definitions live only in this driver's memory, outside H2, so unlike Synapse they are
     * not listed by sys.database_scoped_credentials, sys.external_data_sources or
     * sys.external_file_formats.
     */
    private Map<String, String[]> objects(final Map<String, String> settings, final String kind) {
        return objects.computeIfAbsent(settings.get("databaseName"), k -> new ConcurrentHashMap<>()).computeIfAbsent(kind,
                k -> new ConcurrentHashMap<>());
    }

    @Override
    protected Integer intercept(final Connection h2, final String sql, final Map<String, String> settings) throws SQLException {
        Matcher m = CREDENTIAL.matcher(sql);
        if (m.matches()) {
            return create(objects(settings, "DATABASE SCOPED CREDENTIAL"), m.group(1), new String[] { m.group(2).replace("''", "'") });
        }
        m = SOURCE.matcher(sql);
        if (m.matches()) {
            if (!objects(settings, "DATABASE SCOPED CREDENTIAL").containsKey(m.group(5))) {
                throw new SQLException("Cannot find the CREDENTIAL '" + m.group(5) + "'", "S0001", 15151);
            }
            return create(objects(settings, "EXTERNAL DATA SOURCE"), m.group(1),
                    new String[] { m.group(2), m.group(3), m.group(4), m.group(5) });
        }
        m = BLOB_SOURCE.matcher(sql);
        if (m.matches()) {
            if (!objects(settings, "DATABASE SCOPED CREDENTIAL").containsKey(m.group(4))) {
                throw new SQLException("Cannot find the CREDENTIAL '" + m.group(4) + "'", "S0001", 15151);
            }
            return create(objects(settings, "EXTERNAL DATA SOURCE"), m.group(1),
                    new String[] { "wasbs", m.group(3), m.group(2), m.group(4) });
        }
        m = FORMAT.matcher(sql);
        if (m.matches()) {
            return create(objects(settings, "EXTERNAL FILE FORMAT"), m.group(1),
                    new String[] { m.group(2).replace("''", "'"), m.group(3) == null ? "" : m.group(3).replace("''", "'") });
        }
        m = EXTERNAL_TABLE.matcher(sql);
        if (m.matches()) {
            externalTable(h2, settings, m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
            return 0;
        }
        m = DROP.matcher(sql);
        if (m.matches()) {
            final String kind = m.group(1).toUpperCase(java.util.Locale.ROOT);
            if (kind.equals("EXTERNAL TABLE")) {
                try (Statement statement = h2.createStatement()) {
                    statement.execute("DROP TABLE [" + m.group(2) + "]");
                }
            } else if (objects(settings, kind).remove(m.group(2).replace("]]", "]")) == null) {
                throw new SQLException("Cannot drop the " + kind + " '" + m.group(2) + "': it does not exist", "S0001", 15151);
            }
            return 0;
        }
        m = CTAS.matcher(sql);
        if (m.matches()) {
            try (Statement statement = h2.createStatement()) {
                statement.execute("CREATE TABLE " + m.group(1) + " AS " + m.group(3));
            } catch (final SQLException e) {
                if (e.getErrorCode() == org.h2.api.ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1) {
                    throw new SQLException("There is already an object named '" + m.group(1) + "' in the database.", "S0001", 2714, e);
                }
                throw e;
            }
            return 0;
        }
        return null;
    }

    private static int create(final Map<String, String[]> kind, final String name, final String[] definition) throws SQLException {
        if (kind.putIfAbsent(name, definition) != null) {
            throw new SQLException("There is already an object named '" + name + "' in the database.", "S0001", 2714);
        }
        return 0;
    }

    private void externalTable(final Connection h2, final Map<String, String> settings, final String table, final String columns,
            final String location, final String sourceName, final String formatName) throws SQLException {
        final String[] source = objects(settings, "EXTERNAL DATA SOURCE").get(sourceName);
        final String[] format = objects(settings, "EXTERNAL FILE FORMAT").get(formatName);
        if (source == null || format == null) {
            throw new SQLException("External data source or file format not found: " + sourceName + ", " + formatName, "S0001", 15151);
        }
        final boolean blob = source[0].toLowerCase(java.util.Locale.ROOT).startsWith("wasb");
        if (blob ? settings.get("blobEndpoint") == null : !"abfss".equalsIgnoreCase(source[0]) || settings.get("dfsEndpoint") == null) {
            throw new SQLException("This stand-in reads abfss:// locations from the URL's dfsEndpoint and Blob ones from its blobEndpoint only",
                    "S0001", 105019);
        }
        // the secret of the source's credential, the Blob account key
        final String key = blob ? objects(settings, "DATABASE SCOPED CREDENTIAL").get(source[3])[0] : null;
        // In Synapse an external table reads its files anew at each query, and CREATE EXTERNAL
        // TABLE reads no data. This stub instead copies the files once into an ordinary H2 table,
        // so later changes go unseen and a bad row fails the CREATE rather than a SELECT.
        try (Statement statement = h2.createStatement()) {
            statement.execute("CREATE TABLE " + table + " " + columns.replaceAll("(?i)\\(max\\)", "(1000000)"));
        }
        final String base = settings.get(blob ? "blobEndpoint" : "dfsEndpoint").replaceAll("/+$", "") + "/" + source[2] + "/" + source[1];
        final String directory = location.replaceAll("^/+", "");
        // Only the first page of the listing is read, which both services cap at 5000 entries.
        // Names starting with '_' or '.' are kept, whereas PolyBase skips them.
        final String listing = new String(blob
                ? readBlob(base + "?restype=container&comp=list&prefix=" + URLEncoder.encode(directory.replaceAll("/*$", "/"), StandardCharsets.UTF_8),
                        source[2], key)
                : read(base + "?resource=filesystem&recursive=true&directory=" + URLEncoder.encode(directory, StandardCharsets.UTF_8), source[2]),
                StandardCharsets.UTF_8);
        final Matcher name = (blob ? BLOB_NAME : NAME).matcher(listing);
        final List<String> files = new ArrayList<>();
        while (name.find()) {
            files.add(blob ? name.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&amp;", "&") : name.group(1));
        }
        if (files.isEmpty()) {
            throw new SQLException("External file access failed: no file under '" + location + "'", "S0001", 105019);
        }
        int count = -1;
        try (PreparedStatement probe = h2.prepareStatement("SELECT * FROM " + table + " WHERE 1=0")) {
            count = probe.getMetaData().getColumnCount();
        }
        final String delimiter = format[1];
        try (PreparedStatement insert = h2.prepareStatement("INSERT INTO " + table + " VALUES ("
                + String.join(", ", Collections.nCopies(count, "?")) + ")")) {
            for (final String file : files) {
                final String content = new String(blob
                        ? readBlob(base + "/" + URLEncoder.encode(file, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"), source[2], key)
                        : read(base + "/" + file, source[2]), StandardCharsets.UTF_8);
                for (final String line : content.split("\n")) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    // The line is split on the terminator before the STRING_DELIMITER is stripped,
                    // so a terminator inside a quoted value splits that field, unlike PolyBase.
                    final String[] fields = line.split(Pattern.quote(format[0]), -1);
                    if (fields.length != count) {
                        throw new SQLException("Rejected row in " + file + ": " + fields.length + " fields for " + count + " columns", "S0001",
                                107090);
                    }
                    for (int i = 0; i < count; i++) {
                        String value = fields[i];
                        if (!delimiter.isEmpty() && value.length() >= 2 * delimiter.length() && value.startsWith(delimiter)
                                && value.endsWith(delimiter)) {
                            value = value.substring(delimiter.length(), value.length() - delimiter.length());
                        } else if (value.isEmpty()) {
                            value = null;
                        }
                        insert.setString(i + 1, value);
                    }
                    insert.executeUpdate();
                }
            }
        }
    }

    private static byte[] read(final String url, final String account) throws SQLException {
        try {
            // reads as the data source's credential would: the stand-in service only checks the account is named
            final HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                    .header("Authorization", "SharedKey " + account + ":external-table").GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new SQLException("External file access failed: GET " + url + ": " + response.statusCode(), "S0001", 105019);
            }
            return response.body();
        } catch (final IOException e) {
            throw new SQLException("External file access failed: " + e.getMessage(), "S0001", 105019, e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        }
    }

    /** A GET on the Blob service, signed with the account key (Shared Key; the canonical resource is /account + the URL's path). */
    private static byte[] readBlob(final String url, final String account, final String key) throws SQLException {
        final URI uri = URI.create(url);
        final String date = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));
        final StringBuilder resource = new StringBuilder("/").append(account).append(uri.getRawPath());
        if (uri.getRawQuery() != null) {
            new java.util.TreeMap<>(java.util.Arrays.stream(uri.getRawQuery().split("&")).map(p -> p.split("=", 2))
                    .collect(java.util.stream.Collectors.toMap(p -> p[0].toLowerCase(java.util.Locale.ROOT),
                            p -> p.length > 1 ? java.net.URLDecoder.decode(p[1], StandardCharsets.UTF_8) : ""))).forEach((k, v) -> resource.append('\n')
                                    .append(k).append(':').append(v));
        }
        final String toSign = "GET\n\n\n\n\n\n\n\n\n\n\n\nx-ms-date:" + date + "\nx-ms-version:2019-02-02\n" + resource;
        try {
            final javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(java.util.Base64.getDecoder().decode(key), "HmacSHA256"));
            final String signature = java.util.Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            final HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(uri).header("x-ms-date", date).header("x-ms-version", "2019-02-02")
                    .header("Authorization", "SharedKey " + account + ":" + signature).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new SQLException("External file access failed: GET " + url + ": " + response.statusCode(), "S0001", 105019);
            }
            return response.body();
        } catch (final IOException | java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new SQLException("External file access failed: " + e.getMessage(), "S0001", 105019, e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        }
    }
}
