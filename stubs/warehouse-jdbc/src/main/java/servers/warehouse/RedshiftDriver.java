// Stand-in for Amazon Redshift's JDBC driver (jdbc:redshift://host:port/db?s3endpoint=URL): SQL runs on an in-JVM H2
// database in PostgreSQL mode; COPY reads the gzip pipe-delimited files under an S3 prefix (at s3endpoint, path-style)
// into the table and records each file in stl_load_commits; VACUUM and ANALYZE have nothing to do on it.
package servers.warehouse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class RedshiftDriver extends WarehouseDriver {

    static {
        register(new RedshiftDriver());
    }

    private static final Pattern COPY = Pattern.compile("(?is)copy\\s+(\\S+)\\s+from\\s+'s3://([^/']+)/([^']*)'(.*)");

    private static final Pattern KEY = Pattern.compile("<Key>([^<]*)</Key>");

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Override
    protected String prefix() {
        return "jdbc:redshift:";
    }

    @Override
    protected String h2Settings() {
        return "MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
    }

    @Override
    protected void init(final Connection h2) throws SQLException {
        try (Statement statement = h2.createStatement()) {
            // Redshift's stl_load_commits is a system table with more columns; here it is an
            // ordinary table holding only these four.
            statement.execute("create table if not exists stl_load_commits (query int, filename varchar(1024), curtime timestamp, status int)");
        }
    }

    @Override
    protected Integer intercept(final Connection h2, final String sql, final Map<String, String> settings) throws SQLException {
        final String lower = sql.toLowerCase(Locale.ROOT).replaceAll(";\\s*$", "");
        // Redshift really re-sorts rows and reclaims space on VACUUM, and updates planner
        // statistics on ANALYZE; this stub answers only the bare words, with 0 and no work.
        if (lower.equals("vacuum") || lower.equals("analyze")) {
            return 0;
        }
        final Matcher copy = COPY.matcher(sql);
        if (!copy.matches()) {
            return null;
        }
        final String endpoint = settings.get("s3endpoint");
        if (endpoint == null) {
            throw new SQLException("COPY: this stand-in reads S3 at the URL's s3endpoint setting, which is missing");
        }
        // Only GZIP and NOLOAD are looked at. The authorization, DELIMITER, REGION and other COPY
        // options that Redshift honours are ignored, and fields are always split on the pipe.
        final String options = copy.group(4).toLowerCase(Locale.ROOT);
        final boolean gzip = options.contains("gzip");
        final boolean noLoad = options.contains("noload");
        final String table = copy.group(1);
        final String bucket = copy.group(2);
        final List<String> keys = list(endpoint, bucket, copy.group(3));
        if (keys.isEmpty()) {
            throw new SQLException("The specified S3 prefix '" + copy.group(3) + "' does not exist", "XX000");
        }
        final int columns;
        try (ResultSet empty = h2.createStatement().executeQuery("select * from " + table + " where 1=0")) {
            columns = empty.getMetaData().getColumnCount();
        }
        final String insert = "insert into " + table + " values (" + String.join(", ", java.util.Collections.nCopies(columns, "?")) + ")";
        int rows = 0;
        final int query;
        try (ResultSet last = h2.createStatement().executeQuery("select coalesce(max(query), 0) + 1 from stl_load_commits")) {
            last.next();
            query = last.getInt(1);
        }
        try (PreparedStatement statement = h2.prepareStatement(insert);
                PreparedStatement commit = h2.prepareStatement("insert into stl_load_commits values (?, ?, ?, 1)")) {
            for (final String key : keys) {
                if (key.endsWith("/")) {
                    continue;
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(get(endpoint, bucket, key, gzip), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        final String[] fields = line.split("\\|", -1);
                        if (fields.length != columns) {
                            // A bad line fails the COPY without the stl_load_errors row that
                            // Redshift writes for it.
                            throw new SQLException("Load into table '" + table + "' failed: " + key + " has " + fields.length
                                    + " fields where the table has " + columns + " columns", "XX000");
                        }
                        for (int i = 0; i < columns; i++) {
                            // an empty field is NULL (Redshift's default for delimited text)
                            statement.setString(i + 1, fields[i].isEmpty() ? null : fields[i]);
                        }
                        if (!noLoad) {
                            statement.executeUpdate();
                        }
                        rows++;
                    }
                } catch (final IOException e) {
                    throw new SQLException("COPY: can't read s3://" + bucket + "/" + key + ": " + e.getMessage(), "XX000", e);
                }
                commit.setInt(1, query);
                commit.setString(2, "s3://" + bucket + "/" + key);
                commit.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                commit.executeUpdate();
            }
        }
        return noLoad ? 0 : rows;
    }

    private static List<String> list(final String endpoint, final String bucket, final String prefix) throws SQLException {
        // Only the first ListObjectsV2 page is read, which S3 caps at 1000 keys, whereas Redshift
        // loads every object under the prefix; the requests are also sent unsigned.
        final String body = new String(read(endpoint + "/" + bucket + "?list-type=2&prefix=" + URLEncoder.encode(prefix, StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        final List<String> keys = new ArrayList<>();
        final Matcher key = KEY.matcher(body);
        while (key.find()) {
            keys.add(key.group(1).replace("&amp;", "&"));
        }
        return keys;
    }

    private static InputStream get(final String endpoint, final String bucket, final String key, final boolean gzip)
            throws SQLException, IOException {
        final InputStream in = new java.io.ByteArrayInputStream(read(endpoint + "/" + bucket + "/" + key));
        return gzip ? new GZIPInputStream(in) : in;
    }

    private static byte[] read(final String url) throws SQLException {
        try {
            final HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new SQLException("S3 GET " + url + ": " + response.statusCode(), "XX000");
            }
            return response.body();
        } catch (final IOException e) {
            throw new SQLException("S3 GET " + url + ": " + e.getMessage(), "XX000", e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        }
    }
}
