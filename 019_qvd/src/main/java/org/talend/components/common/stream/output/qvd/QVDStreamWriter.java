/*
 * Turns Talend records into rows of a QVD table and writes them to a target stream through a
 * library QVDWriter. init must run first to open the stream and build the writer. The first record
 * passed to add fixes the column names, and each record then becomes one row, with values set
 * according to each field's type. The first flag and the writer field are shared by add and close,
 * and close writes only if add ran at least once.
 */
package org.talend.components.common.stream.output.qvd;

import com.caltenor.libqvd.common.impl.DataConverter;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.Metadata;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.Mode;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.WriterSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.channels.Channels;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.common.stream.api.output.TargetFinder;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.qvd.QVDWriterConfiguration;
import org.talend.components.common.stream.format.qvd.QVDWriterConfiguration.QVDWriteMode;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.Schema.Entry;
import org.talend.sdk.component.api.record.SchemaProperty.LogicalType;

/**
 * QVD records writer implementation
 */
@RequiredArgsConstructor
@Slf4j
public class QVDStreamWriter implements RecordWriter {

    /**
     * Numeric value stored for a true boolean; false and null map to QCS_MAGIC_FALSE.
     */
    static final double QCS_MAGIC_TRUE = -1.0;

    static final double QCS_MAGIC_FALSE = 0.0;

    private final QVDWriterConfiguration qvdConfig;

    private final TargetFinder target;

    /**
     * Stays true until the first record arrives; it drives both the one-time column setup in add
     * and whether close writes anything.
     */
    private boolean first = true;

    private QVDWriter writer;

    @Override
    public void init(final ContentFormat config) throws IOException {
        // The ContentFormat argument is ignored; mode and table name come from the qvdConfig given
        // to the constructor.
        this.writer = newWriter(qvdConfig, target.find());
    }

    @Override
    public void add(final Record rec) {
        if (writer == null) {
            throw new IllegalStateException("Writer is not initialized");
        }
        Schema schema = rec.getSchema();
        // Column names come only from getAllEntries of the first record; later records' schemas
        // are not checked against them.
        if (first) {
            first = false;
            List<String> names = schema.getAllEntries().map(Entry::getName).collect(Collectors.toList());
            writer.init(names);
        }
        writer.newRow();
        // Values are set by field name; an absent value leaves that column unset for this row.
        for (Entry entry : schema.getEntries()) {
            String name = entry.getName();
            switch (entry.getType()) {
                case STRING:
                    rec.getOptionalString(name).ifPresent(it -> writer.setString(name, it));
                break;
                case BYTES:
                    rec.getOptionalBytes(name).ifPresent(it -> writer.setString(name, Base64.getEncoder().encodeToString(it)));
                break;
                case INT:
                    rec.getOptionalInt(name).ifPresent(it -> writer.setInt(name, it));
                break;
                case LONG:
                    // Longs are written as decimal text rather than as numbers, so a value such as
                    // 9007199254740993 keeps all its digits.
                    rec.getOptionalLong(name).ifPresent(it -> writer.setString(name, String.valueOf(it)));
                break;
                case FLOAT:
                    rec.getOptionalFloat(name).ifPresent(it -> writer.setDouble(name, it));
                break;
                case DOUBLE:
                    rec.getOptionalDouble(name).ifPresent(it -> writer.setDouble(name, it));
                break;
                case BOOLEAN:
                    rec.getOptionalBoolean(name).ifPresent(it -> writer.setDouble(name, convert(it)));
                break;
                case DATETIME:
                    // Times are shifted to UTC before splitting, so for a DATE field a local time
                    // near midnight can land on the neighbouring UTC day.
                    rec.getOptionalDateTime(name).map(it -> it.withZoneSameInstant(DataConverter.UTC)).ifPresent(it -> {
                        if (LogicalType.DATE.key().equals(entry.getLogicalType())) {
                            writer.setLocalDate(name, it.toLocalDate());
                        } else {
                            writer.setLocalDateTime(name, it.toLocalDateTime());
                        }
                    });
                break;
                case DECIMAL:
                    // The text comes from BigDecimal.toString, which can use exponent form such as
                    // 1E+3.
                    rec.getOptionalDecimal(name).map(BigDecimal::toString).ifPresent(it -> writer.setString(name, it));
                break;
                default:
                    // Any type not listed above aborts add after earlier fields of this row were
                    // set and before finishRow.
                    throw new IllegalArgumentException("Unsupported type: " + entry.getType());
            }
        }
        writer.finishRow();
    }

    @Override
    public void flush() {
        // no-op
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            // With no record added, writer.init never ran, so write is skipped and no table is
            // written.
            if (first) {
                log.debug("QVD writer didn't receive any data and it wasn't initialized");
            } else {
                writer.write();
            }
        } else {
            // Reached when close runs without a successful init.
            log.error("Writer is null, can't close it");
        }
    }

    /**
     * Converts a java-boolean object to its double representation in QVD
     * @param value java-boolean object, could be null
     * @return double representation of boolean value
     */
    private double convert(final Boolean value) {
        // Comparing against Boolean.TRUE maps null to false instead of throwing.
        return Boolean.TRUE.equals(value) ? QCS_MAGIC_TRUE : QCS_MAGIC_FALSE;
    }

    private static QVDWriter newWriter(final QVDWriterConfiguration config, final OutputStream stream) {
        // Any mode other than MEMORY selects MIXED_MEMORY_DB.
        Mode mode = config.getMode() == QVDWriteMode.MEMORY ? Mode.MEMORY : Mode.MIXED_MEMORY_DB;
        // The stream is wrapped in a channel; metadata uses build number 1, an empty creator doc
        // and the configured table name, and deduplication and a direct buffer are always enabled.
        return QVDWriterBuilder.create()
                .destination(QVDWriterBuilder.newDestination(Channels.newChannel(stream)))
                .metadata(Metadata.builder().qvBuildNo(1).creatorDoc("").tableName(config.getTableName()).build())
                .settings(WriterSettings.builder()
                        .mode(mode)
                        .enableDeduplication(true)
                        .directBuffer(true)
                        .build())
                .build();
    }
}
