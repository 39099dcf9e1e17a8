// Part of the Snowflake stand-in (see SnowflakeDriver): COPY INTO <table>[(columns)] FROM '<location>' [credentials=(...)]
// [FILE_FORMAT=(type=csv field_delimiter=',' compression=gzip field_optionally_enclosed_by='"' skip_header=n)]
// [ON_ERROR='continue'|'abort_statement'|'skip_file']. Reads the CSV files of an internal stage (@...), of s3://bucket/prefix
// (GET on the s3Endpoint, path style) or of azure://account.blob.core.windows.net/container/prefix (GET on the
// azureEndpoint with the SAS token of the credentials); inserts each record with parameters; rows that fail are
// kept for validate(). Answers one row per file: file, status, rows_parsed, rows_loaded, first_error, ...
package servers.snowflake;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.h2.tools.SimpleResultSet;

class CopyInto {

    private static final Pattern COPY = Pattern.compile(
            "(?is)^\\s*copy\\s+into\\s+(\"[^\"]+\"(?:\\.\"[^\"]+\")*|[^\\s(]+)\\s*(?:\\(([^)]*)\\))?\\s+from\\s+(?:'([^']*)'|(\\S+))(.*)$");

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final Session session;

    private final String queryId;

    private final String table;

    private final String columnList;

    private final String location;

    private final String options;

    CopyInto(final Session session, final String sql, final String queryId) throws SQLException {
        Matcher m = COPY.matcher(sql);
        if (!m.matches()) {
            throw new SQLException("SQL compilation error: syntax error in COPY: " + sql, "42000");
        }
        this.session = session;
        this.queryId = queryId;
        this.table = m.group(1);
        this.columnList = m.group(2);
        this.location = m.group(3) != null ? m.group(3) : m.group(4);
        this.options = m.group(5);
    }

    ResultSet run() throws SQLException, IOException {
        String[] name = tableName();
        List<String> columns = new ArrayList<>();
        List<String> types = new ArrayList<>();
        columns(name, columns, types);
        char delimiter = option("field_delimiter", ",").charAt(0);
        String enclosed = option("field_optionally_enclosed_by", "");
        char quote = enclosed.isEmpty() || "none".equalsIgnoreCase(enclosed) ? 0 : enclosed.charAt(0);
        int skipHeader = Integer.parseInt(option("skip_header", "0"));
        String onError = option("on_error", "abort_statement").toLowerCase(Locale.ROOT);
        String placeholders = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        String insert = "insert into " + quoted(name) + " (" + quotedColumns(columns) + ") values (" + placeholders + ")";
        List<Object[]> errors = new ArrayList<>();
        SimpleResultSet rs = new SimpleResultSet();
        for (String column : new String[] { "file", "status", "rows_parsed", "rows_loaded", "error_limit", "errors_seen",
                "first_error", "first_error_line", "first_error_character", "first_error_column_name" }) {
            rs.addColumn(column, column.startsWith("rows") || column.startsWith("error") ? Types.INTEGER : Types.VARCHAR, 0, 0);
        }
        // Every file of the location is loaded on each run, and PATTERN and FORCE are never read;
        // Snowflake skips files its load history marks as loaded and can filter them by PATTERN.
        Map<String, byte[]> files = files();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            byte[] data = file.getValue();
            // Only gzip is recognised, by its first two bytes, whatever the compression option;
            // Snowflake also reads bz2, zstd, deflate, raw_deflate and brotli.
            if (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    data = in.readAllBytes();
                }
            }
            List<List<String>> records = Csv.parse(new String(data, StandardCharsets.UTF_8), delimiter, quote);
            int parsed = 0;
            int loaded = 0;
            Object[] firstError = null;
            try (PreparedStatement statement = session.h2().prepareStatement(insert)) {
                for (int i = skipHeader; i < records.size(); i++) {
                    List<String> record = records.get(i);
                    parsed++;
                    Object[] error = load(statement, record, columns, types, file.getKey(), i + 1, name);
                    if (error == null) {
                        loaded++;
                        continue;
                    }
                    errors.add(error);
                    firstError = firstError == null ? error : firstError;
                    if ("abort_statement".equals(onError)) {
                        throw new SQLException(error[0] + "\n  File '" + file.getKey() + "', line " + error[2], "22000", 100038);
                    }
                }
            }
            String status = firstError == null ? "LOADED" : loaded == 0 ? "LOAD_FAILED" : "PARTIALLY_LOADED";
            // With skip_file the rows loaded from this file stay in the table; Snowflake loads no
            // row of a skipped file.
            if (firstError != null && onError.startsWith("skip_file")) {
                status = "LOAD_FAILED";
            }
            rs.addRow(file.getKey(), status, parsed, loaded, parsed, parsed - loaded, firstError == null ? null : firstError[0],
                    firstError == null ? null : firstError[2], firstError == null ? null : firstError[3],
                    firstError == null ? null : firstError[8]);
        }
        if (files.isEmpty()) {
            rs.addRow(null, "Copy executed with 0 files processed.", 0, 0, 0, 0, null, null, null, null);
        }
        Session.COPY_ERRORS.put(queryId, errors);
        return rs;
    }

    /** Inserts one record; returns null, or the validate() row of its error. */
    private Object[] load(final PreparedStatement statement, final List<String> record, final List<String> columns,
            final List<String> types, final String file, final int line, final String[] name) throws SQLException {
        String rejected = String.join(",", record.stream().map(v -> v == null ? "" : v).toArray(String[]::new));
        // error_on_column_count_mismatch is never read, so a mismatch always fails, as with
        // Snowflake's default.
        if (record.size() != columns.size()) {
            return new Object[] { "Number of columns in file (" + record.size() + ") does not match that of the corresponding table ("
                    + columns.size() + "), use file format option error_on_column_count_mismatch=false to ignore this error",
                    file, String.valueOf(line), "1", null, "parsing", "100080", "22000", null, String.valueOf(line),
                    String.valueOf(line), rejected };
        }
        for (int c = 0; c < columns.size(); c++) {
            statement.setString(c + 1, record.get(c));
        }
        try {
            statement.executeUpdate();
            return null;
        } catch (SQLException e) {
            int column = failingColumn(record, types);
            String columnName = column < 0 ? null : "\"" + name[name.length - 1] + "\"[\"" + columns.get(column) + "\":" + (column + 1) + "]";
            String message = column < 0 ? e.getMessage().split("\n")[0]
                    : types.get(column).contains("NUM") || types.get(column).contains("INT") || types.get(column).contains("DEC")
                            ? "Numeric value '" + record.get(column) + "' is not recognized"
                            : "Value '" + record.get(column) + "' is not valid for type " + types.get(column);
            return new Object[] { message, file, String.valueOf(line), "1", null, "conversion", "100038", "22018", columnName,
                    String.valueOf(line), String.valueOf(line), rejected };
        }
    }

    /** The first column whose value its type does not take, or -1. */
    private int failingColumn(final List<String> record, final List<String> types) {
        for (int c = 0; c < record.size(); c++) {
            if (record.get(c) == null) {
                continue;
            }
            try (PreparedStatement check = session.h2().prepareStatement("select cast(? as " + types.get(c) + ")")) {
                check.setString(1, record.get(c));
                check.executeQuery().close();
            } catch (SQLException e) {
                return c;
            }
        }
        return -1;
    }

    /** Files of the location by name, in name order. */
    private Map<String, byte[]> files() throws IOException, SQLException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (location.startsWith("@")) {
            Path root = session.stage(location)[0];
            for (Path file : session.stagedFiles(location)) {
                files.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        } else if (location.toLowerCase(Locale.ROOT).startsWith("s3://")) {
            String rest = location.substring("s3://".length());
            String bucket = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
            String prefix = rest.contains("/") ? rest.substring(rest.indexOf('/') + 1) : "";
            String base = endpoint(session.s3Endpoint(), "s3Endpoint") + "/" + bucket;
            // One list request: ListObjectsV2 returns at most 1000 keys and the continuation token
            // isn't followed.
            for (String key : tags(get(base + "?list-type=2&prefix=" + enc(prefix)), "Key")) {
                files.put(key, get(base + "/" + key));
            }
        } else if (location.toLowerCase(Locale.ROOT).startsWith("azure://")) {
            String rest = location.substring("azure://".length());
            String accountName = rest.substring(0, rest.indexOf('.'));
            String path = rest.substring(rest.indexOf('/') + 1);
            String container = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            String prefix = path.contains("/") ? path.substring(path.indexOf('/') + 1) : "";
            String sas = option("azure_sas_token", "");
            sas = sas.startsWith("?") ? sas.substring(1) : sas;
            String base = endpoint(session.azureEndpoint(), "azureEndpoint") + "/" + accountName + "/" + container;
            for (String blob : tags(get(base + "?restype=container&comp=list&prefix=" + enc(prefix) + "&" + sas), "Name")) {
                files.put(blob, get(base + "/" + blob + "?" + sas));
            }
        } else {
            throw new SQLException("SQL compilation error: unsupported location " + location, "42000");
        }
        return files;
    }

    private static String endpoint(final String endpoint, final String parameter) throws SQLException {
        if (endpoint == null || endpoint.isEmpty()) {
            throw new SQLException("The connection has no " + parameter + " parameter to read this location from", "08001");
        }
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    private static byte[] get(final String url) throws IOException {
        try {
            HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Failed to read " + url + ": HTTP " + response.statusCode() + " "
                        + new String(response.body(), StandardCharsets.UTF_8));
            }
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static List<String> tags(final byte[] xml, final String tag) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(new String(xml, StandardCharsets.UTF_8));
        while (m.find()) {
            values.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&amp;", "&"));
        }
        return values;
    }

    private static String enc(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** An option value (name=value, name='value'), without quotes; case of names ignored. */
    private String option(final String name, final String defaultValue) {
        Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(?:'((?:[^']|'')*)'|\"([^\"]*)\"|([^\\s)]+))").matcher(options);
        if (!m.find()) {
            return defaultValue;
        }
        return m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2) != null ? m.group(2) : m.group(3);
    }

    private String[] tableName() throws SQLException {
        List<String> parts = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"|([^.\"]+)").matcher(table);
        while (m.find()) {
            parts.add(m.group(1) != null ? m.group(1) : m.group(2).toUpperCase(Locale.ROOT));
        }
        if (parts.size() == 3) {
            parts.remove(0);
        }
        if (parts.size() == 2) {
            session.createSchema(parts.get(0));
        }
        return parts.toArray(new String[0]);
    }

    private void columns(final String[] name, final List<String> columns, final List<String> types) throws SQLException {
        Connection h2 = session.h2();
        DatabaseMetaData meta = h2.getMetaData();
        String schema = name.length == 2 ? name[0] : h2.getSchema();
        Map<String, String> all = new LinkedHashMap<>();
        try (ResultSet rs = meta.getColumns(null, schema, name[name.length - 1], null)) {
            while (rs.next()) {
                all.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
            }
        }
        if (all.isEmpty()) {
            throw new SQLException("SQL compilation error: Table " + table + " does not exist or not authorized.", "42S02", 2003);
        }
        if (columnList == null || columnList.isBlank()) {
            columns.addAll(all.keySet());
        } else {
            for (String column : columnList.split(",")) {
                String trimmed = column.trim();
                columns.add(trimmed.startsWith("\"") ? trimmed.substring(1, trimmed.length() - 1) : trimmed.toUpperCase(Locale.ROOT));
            }
        }
        for (String column : columns) {
            if (!all.containsKey(column)) {
                throw new SQLException("SQL compilation error: invalid identifier '" + column + "'", "42000", 904);
            }
            types.add(all.get(column));
        }
    }

    private static String quoted(final String[] name) {
        StringBuilder sb = new StringBuilder();
        for (String part : name) {
            sb.append(sb.length() > 0 ? "." : "").append('"').append(part.replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }

    private static String quotedColumns(final List<String> columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            sb.append(sb.length() > 0 ? "," : "").append('"').append(column.replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }
}
