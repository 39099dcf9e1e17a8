/*
 * Writes batches of records into a temporary delimited text file and holds the config, messages,
 * platform and storage services that subclasses build on. write2Temp streams each record through
 * toCSV, which joins the text that format produces for each schema entry using the configured
 * field terminator. format chooses the output by entry type. A missing non-string value falls back
 * to NUL_HANDLER, and an unsupported type aborts the whole file with an IllegalStateException.
 */
package org.talend.components.jdbc.ee.sqldwh;

import com.microsoft.azure.storage.RetryExponentialRetry;
import com.microsoft.azure.storage.RetryPolicy;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.common.service.adls.ADLSGen2SharedKeyCommonService;
import org.talend.components.jdbc.ee.OutputExtendedConfig;
import org.talend.components.jdbc.ee.sqldwh.service.SQLDWHBlobService;
import org.talend.components.jdbc.output.platforms.Platform;
import org.talend.components.jdbc.output.statement.QueryManager;
import org.talend.components.jdbc.output.statement.operations.QueryManagerImpl;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.SchemaProperty;

/**
 * Lombok generates getters for every field, setters only for the two non-final service fields, and
 * equals, hashCode and toString over them.
 */
@Data
public abstract class SQLDWHQueryManager implements QueryManager {

    private static final Logger log = LoggerFactory.getLogger(SQLDWHQueryManager.class);

    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";

    private static final String TIME_FORMAT_PATTERN = "HH:mm:ss.SSSSSSS";

    protected static final String TIMESTAMP_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSSSSS";

    /**
     * For a missing value, a nullable entry is written as an empty string and a non-nullable one
     * as "0", so a null INT in a non-nullable column is written as 0.
     */
    protected static final transient Function<Schema.Entry, String> NUL_HANDLER = e -> e.isNullable() ? "" : String.valueOf(0);

    protected final OutputExtendedConfig config;

    protected final I18nMessage i18n;

    protected final Platform platform;

    public static final String MANIFEST = "talend-SQLDWH-manifest/";

    /**
     * Exponential backoff for storage calls, with a delta backoff of 10 milliseconds and at most 3
     * attempts.
     */
    public static final RetryPolicy DEFAULT_RETRY_POLICY = new RetryExponentialRetry(10, 3);

    protected SQLDWHBlobService sqldwhBlobService;

    protected ADLSGen2SharedKeyCommonService adlsGen2Service;

    private final JdbcService jdbcService;

    public SQLDWHQueryManager(final OutputExtendedConfig config, final I18nMessage i18n,
            final SQLDWHBlobService sqldwhBlobService, final ADLSGen2SharedKeyCommonService adlsGen2Service,
            final JdbcService jdbcService) {
        this.config = config;
        this.i18n = i18n;
        this.jdbcService = jdbcService;
        // The platform is resolved once, from the dataset's connection, when the manager is built.
        this.platform = jdbcService.getPlatformService().getPlatform(config.getOutputConfig().getDataset().getConnection());
        this.sqldwhBlobService = sqldwhBlobService;
        this.adlsGen2Service = adlsGen2Service;
    }

    protected Path write2Temp(List<Record> records) throws IOException {

        final Path part = Files.createTempFile("SQLDWH-output-", "-" + System.nanoTime() + ".csv");

        // The file is removed only when the JVM exits, unless something deletes it sooner.
        part.toFile().deleteOnExit();

        // Try-with-resources closes the UTF-8 writer on both success and failure.
        try (final OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(part.toFile())),
                StandardCharsets.UTF_8)) {
            records.stream().map(this::toCSV).forEach(line -> {
                try {
                    writer.write(line);
                    writer.write("\n");
                } catch (IOException e) {
                    // The stream lambda cannot throw a checked exception, so the IOException
                    // leaves write2Temp unchecked, after the writer has been closed.
                    throw new IllegalStateException(e);
                }
            });
            writer.flush();
        }

        return part;
    }

    protected String toCSV(final Record record) {
        // Fields follow schema entry order; with terminator "," and entries name and age, a record
        // gives Bob,42, or "Bob",42 when the string delimiter is a double quote.
        return record.getSchema().getEntries().stream().map(entry -> format(record, entry))
                .collect(Collectors.joining(config.getSqldwhExtendedConfig().getFileFormat().getFIELD_TERMINATOR()));
    }

    protected String format(final Record record, final Schema.Entry entry) {

        final String stringDelimiter = config.getSqldwhExtendedConfig().getFileFormat().getSTRING_DELIMITER();

        switch (entry.getType()) {
        case STRING:
            // A null string does not use NUL_HANDLER: it becomes an empty value, wrapped in the
            // delimiter when one is set.
            if (stringDelimiter != null && !stringDelimiter.isEmpty()) {
                return stringDelimiter + record.getOptionalString(entry.getName()).orElse("") + stringDelimiter;
            } else {
                return record.getOptionalString(entry.getName()).orElse("");
            }
        case DATETIME:
            final String pattern;
            // The logical type picks the pattern; a TIME value of 09:05:03.5 is written as
            // 09:05:03.5000000, and a DATETIME without a logical type uses the full timestamp
            // pattern.
            if (SchemaProperty.LogicalType.DATE.key().equals(entry.getLogicalType())) {
                pattern = DATE_FORMAT_PATTERN;
            } else if (SchemaProperty.LogicalType.TIME.key().equals(entry.getLogicalType())) {
                pattern = TIME_FORMAT_PATTERN;
            } else {
                pattern = TIMESTAMP_FORMAT_PATTERN;
            }
            // The cast expects valueOf to return a ZonedDateTime for DATETIME entries.
            return QueryManagerImpl.valueOf(record, entry).map(v -> ((ZonedDateTime) v).format(DateTimeFormatter.ofPattern(pattern)))
                    .orElseGet(() -> NUL_HANDLER.apply(entry));
        case INT:
        case LONG:
        case FLOAT:
        case BOOLEAN:
        case DOUBLE:
            // String.valueOf gives the Java text form, such as true or 1.5.
            return QueryManagerImpl.valueOf(record, entry).map(String::valueOf).orElseGet(() -> NUL_HANDLER.apply(entry));
        case BYTES:
            // Byte columns are rejected with a message naming the original field.
            throw new IllegalStateException(i18n.errorRedshiftUnsupportedBytes(entry.getOriginalFieldName()));
        default:
            // Any other type, such as RECORD or ARRAY, is rejected with the type name and the
            // original field name.
            throw new IllegalStateException(i18n.errorUnsupportedType(entry.getType().name(), entry.getOriginalFieldName()));
        }

    }

}
