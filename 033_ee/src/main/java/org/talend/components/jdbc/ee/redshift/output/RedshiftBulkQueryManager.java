/*
 * Loads records into Redshift in bulk by staging them on S3. Each execute call writes one batch as
 * a gzip-compressed, pipe-delimited text file and uploads it to the bucket's working folder. It
 * returns no rejects, because the table load itself is the COPY issued by
 * RedshiftOutputExtended.runAtDriverOnSuccess. The S3 transfer manager is built on the first
 * execute call, reused for later batches, and stopped by a JVM shutdown hook. Each file line comes
 * from toCSV, which formats every schema field through format and escape.
 */
package org.talend.components.jdbc.ee.redshift.output;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.jdbc.ee.OutputExtendedConfig;
import org.talend.components.jdbc.ee.redshift.service.S3AWS;
import org.talend.components.jdbc.output.Reject;
import org.talend.components.jdbc.output.platforms.Platform;
import org.talend.components.jdbc.output.statement.QueryManager;
import org.talend.components.jdbc.output.statement.operations.QueryManagerImpl;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.SchemaProperty;

@Data
public class RedshiftBulkQueryManager implements QueryManager {

    private static final Logger log = LoggerFactory.getLogger(RedshiftBulkQueryManager.class);

    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";

    private static final String TIME_FORMAT_PATTERN = "HH:mm:ss";

    private static final String TIMESTAMP_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Supplies the text for a missing value: nullable entries get an empty field and non-nullable
     * ones get "0". For example, an absent value in a non-nullable INT column is written as 0.
     */
    private static final transient Function<Schema.Entry, String> NUL_HANDLER = e -> e.isNullable() ? "" : String.valueOf(0);

    private final OutputExtendedConfig config;

    private final I18nMessage i18n;

    private final Platform platform;

    public static final String MANIFEST = "talend-redshift-manifest/";

    /**
     * Stays null until the first execute call, then is shared by every later batch on this
     * instance.
     */
    private transient TransferManager xferMgr;

    public RedshiftBulkQueryManager(final OutputExtendedConfig config, final JdbcService jdbcService,
            final I18nMessage i18n) {
        this.config = config;
        this.i18n = i18n;
        platform = jdbcService.getPlatformService().getPlatform(config.getOutputConfig().getDataset().getConnection());
    }

    @Override
    public List<Reject> execute(List<Record> records, JdbcService.JdbcDatasource dataSource) {
        if (xferMgr == null) {
            // The S3 client is bound to the bucket's own region, so uploads reach that region
            // whatever the default is.
            xferMgr = TransferManagerBuilder.standard()
                    .withS3Client(S3AWS.s3clientWithBucketRegion(config.getS3Connection(), config.getS3Bucket())).build();
            // Registered only once, alongside the creation of the manager, so a JVM exit stops any
            // transfer still running.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (xferMgr == null) {
                    return;
                }
                xferMgr.shutdownNow();
            }));
        }

        try {
            // write the output file into a tmp file for s3
            final Path part = Files.createTempFile("redshift-output-", "-" + System.nanoTime() + ".csv.gz");
            part.toFile().deleteOnExit();
            try (final OutputStreamWriter writer = new OutputStreamWriter(
                    new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(part.toFile()))), StandardCharsets.UTF_8)) {
                // An IOException cannot leave the lambda as a checked exception, so it is rethrown
                // unchecked and aborts the whole batch.
                records.stream().map(this::toCSV).forEach(line -> {
                    try {
                        writer.write(line);
                        writer.write("\n");
                    } catch (final IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
                // Closing the writer after this flush finishes the gzip trailer, so the file is
                // complete before it is uploaded.
                writer.flush();
            }

            // send output file to s3
            final String keyName;
            // The upload directory is concatenated with no separator, so it has to carry its own
            // trailing slash. For example, "in/" gives
            // "in/redshift-bulk-load/redshift-output-...csv.gz". This matches the prefix that
            // runAtDriver prepares.
            if (config.getUploadDirectory() != null && !config.getUploadDirectory().isEmpty()) {
                keyName = config.getUploadDirectory() + RedshiftOutputExtended.WORKING_DIR + "/"
                        + part.getFileName().toString();
            } else {
                keyName = RedshiftOutputExtended.WORKING_DIR + "/" + part.getFileName().toString();
            }
            try {
                final Upload upload = xferMgr.upload(config.getS3Bucket(), keyName, part.toFile());
                // Blocks until the object is fully on S3, so the batch is staged before execute
                // returns.
                upload.waitForCompletion();
            } catch (AmazonClientException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // No row is ever rejected here; any failure surfaces as an IllegalStateException instead.
        return Collections.emptyList();
    }

    private String toCSV(final Record record) {
        // Fields follow schema order and are joined by "|". For example, id 1 and name "a" give
        // the line "1|a".
        return record.getSchema().getEntries().stream().map(entry -> format(record, entry)).collect(Collectors.joining("|"));
    }

    private String format(final Record record, final Schema.Entry entry) {
        switch (entry.getType()) {
        case DATETIME:
            final String pattern;
            // The pattern is chosen from the logical type: DATE gives "yyyy-MM-dd", TIME gives
            // "HH:mm:ss", and anything else gives the ISO-like timestamp pattern.
            if (SchemaProperty.LogicalType.DATE.key().equals(entry.getLogicalType())) {
                pattern = DATE_FORMAT_PATTERN;
            } else if (SchemaProperty.LogicalType.TIME.key().equals(entry.getLogicalType())) {
                pattern = TIME_FORMAT_PATTERN;
            } else {
                pattern = TIMESTAMP_FORMAT_PATTERN;
            }
            // The value is cast to ZonedDateTime, so any other temporal class in a DATETIME field
            // fails here with ClassCastException.
            return QueryManagerImpl.valueOf(record, entry)
                    .map(v -> ZonedDateTime.class.cast(v).format(DateTimeFormatter.ofPattern(pattern)))
                    .orElseGet(() -> NUL_HANDLER.apply(entry));
        case INT:
        case LONG:
        case FLOAT:
        case BOOLEAN:
        case DOUBLE:
            // Numbers and booleans use String.valueOf; for example, 2.5 gives "2.5" and true gives
            // "true".
            return QueryManagerImpl.valueOf(record, entry).map(String::valueOf).orElseGet(() -> NUL_HANDLER.apply(entry));
        case STRING:
            return record.getOptionalString(entry.getName()).map(RedshiftBulkQueryManager::escape)
                    .orElseGet(() -> NUL_HANDLER.apply(entry));
        case BYTES:
            // BYTES has its own localized message; every other unlisted type falls to the generic
            // unsupported-type error.
            throw new IllegalStateException(i18n.errorRedshiftUnsupportedBytes(entry.getOriginalFieldName()));
        default:
            throw new IllegalStateException(i18n.errorUnsupportedType(entry.getType().name(), entry.getOriginalFieldName()));
        }
    }

    /**
     * An empty string becomes two quote characters, so the COPY can tell it apart from a null,
     * which is written as an empty field. A value containing a quote, newline, comma or backslash
     * is wrapped in quotes with inner quotes doubled; for example, a"b becomes "a""b". Any other
     * value passes through unchanged.
     */
    private static String escape(final String value) {
        if (value == null) {
            return "";
        }
        if (value.isEmpty()) {
            return "\"\"";
        }
        if (value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf(',') < 0 && value.indexOf('\\') < 0) {
            return value;
        }
        return '"' + value.replaceAll("\"", "\"\"") + '"';
    }
}
