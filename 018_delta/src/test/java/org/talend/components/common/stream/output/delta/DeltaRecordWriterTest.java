/*
 * Checks DeltaRecordWriter by writing records into Delta tables under a temporary directory and
 * reading them back through the Delta kernel scan API, not through the writer. As these tests use
 * it, the constructor takes the table path, the partition columns, a Hadoop configuration and a
 * flag that is true when the table is created and false when appending. One test creates a
 * partitioned table over two flushes and then appends with a second writer. The other covers what
 * the writer refuses: array fields, columns the table lacks, and an empty writer that leaves no
 * table.
 */
package org.talend.components.common.stream.output.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import io.delta.kernel.Scan;
import io.delta.kernel.Snapshot;
import io.delta.kernel.Table;
import io.delta.kernel.data.ColumnarBatch;
import io.delta.kernel.data.FilteredColumnarBatch;
import io.delta.kernel.data.Row;
import io.delta.kernel.defaults.engine.DefaultEngine;
import io.delta.kernel.engine.Engine;
import io.delta.kernel.internal.InternalScanFileUtils;
import io.delta.kernel.internal.data.ScanStateRow;
import io.delta.kernel.utils.CloseableIterator;
import io.delta.kernel.utils.FileStatus;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.runtime.record.RecordBuilderFactoryImpl;

class DeltaRecordWriterTest {

    private final RecordBuilderFactory factory = new RecordBuilderFactoryImpl("test");

    @TempDir
    Path dir;

    /**
     * Every sale has the same amount and timestamp, so only id, country and item tell the rows
     * apart. The amount's scale of 6 is kept on the way back.
     */
    private Record sale(final int id, final String country, final String item) {
        return factory.newRecordBuilder().withInt("id", id).withString("country", country).withString("item", item)
                .withDecimal("amount", new BigDecimal("12.500000"))
                .withDateTime("at", ZonedDateTime.of(2024, 5, 1, 10, 0, 0, 0, ZoneOffset.UTC)).build();
    }

    /** Creates a partitioned table, appends to it, flushing twice in one writer, and reads every row back. */
    @Test
    void createsAndAppendsToTable() throws Exception {
        final String table = dir.resolve("sales").toString();
        // The table is partitioned by country, which read() must put back into each row.
        final DeltaRecordWriter create = new DeltaRecordWriter(table, List.of("country"), new Configuration(), true);
        create.add(sale(1, "FR", "pen"));
        // A null item is written as a null cell and read back as "null".
        create.add(sale(2, "DE", null));
        // Two flushes on one writer: the rows of both batches must appear in the table.
        create.flush();
        create.add(sale(3, "FR", "ink"));
        create.flush();
        create.close();

        final DeltaRecordWriter append = new DeltaRecordWriter(table, null, new Configuration(), false);
        // The appended record has only id and country, so item, amount and at read back as null,
        // as the last expected row shows.
        append.add(factory.newRecordBuilder().withInt("id", 4).withString("country", "IT").build());
        append.flush();
        append.close();

        // 1714557600000000 is the "at" value as microseconds since the epoch, which is 1714557600
        // seconds times 1,000,000.
        assertEquals(List.of("1|FR|pen|12.500000|1714557600000000", "2|DE|null|12.500000|1714557600000000",
                "3|FR|ink|12.500000|1714557600000000", "4|IT|null|null|null"), read(table));
    }

    /** Arrays can't become Delta columns; the input must be a subset of an existing table; empty writers commit nothing. */
    @Test
    void rejectsWhatTheTableCannotHold() throws Exception {
        final String table = dir.resolve("t").toString();
        final DeltaRecordWriter empty = new DeltaRecordWriter(table, List.of(), new Configuration(), true);
        // Flushing and closing a writer that received no record commits nothing, so no snapshot
        // exists and loading the latest one must throw.
        empty.flush();
        empty.close();
        assertThrows(Exception.class, () -> Table.forPath(DefaultEngine.create(new Configuration()), table)
                .getLatestSnapshot(DefaultEngine.create(new Configuration())));

        final Record withArray = factory.newRecordBuilder().withArray(factory.newEntryBuilder().withName("tags")
                .withType(org.talend.sdk.component.api.record.Schema.Type.ARRAY)
                .withElementSchema(factory.newSchemaBuilder(org.talend.sdk.component.api.record.Schema.Type.STRING).build())
                .build(), List.of("a")).build();
        // The array field is rejected as soon as the record is added, before anything is flushed.
        assertThrows(ComponentException.class, () -> new DeltaRecordWriter(table, List.of(), new Configuration(), true).add(withArray));

        // This create succeeds at the same path only because the empty writer above left no table
        // behind.
        final DeltaRecordWriter create = new DeltaRecordWriter(table, List.of(), new Configuration(), true);
        create.add(sale(1, "FR", "pen"));
        create.flush();
        create.close();
        // "id" exists in the table but "colour" does not, so the record is not a subset of the
        // table's columns.
        final Record extra = factory.newRecordBuilder().withInt("id", 2).withString("colour", "red").build();
        assertThrows(ComponentException.class, () -> new DeltaRecordWriter(table, null, new Configuration(), false).add(extra));
    }

    /** Rows of the table's latest snapshot as "id|country|item|amount|at", sorted. */
    private static List<String> read(final String path) throws Exception {
        // Reads the table the way the kernel expects: it lists the scan files of the latest
        // snapshot, reads each file's Parquet data with the physical read schema, then lets
        // transformPhysicalData turn physical rows into logical ones, adding partition columns
        // such as country, which are not stored in the data files.
        final Engine engine = DefaultEngine.create(new Configuration());
        final Snapshot snapshot = Table.forPath(engine, path).getLatestSnapshot(engine);
        final Scan scan = snapshot.getScanBuilder(engine).build();
        final Row state = scan.getScanState(engine);
        final List<String> rows = new ArrayList<>();
        try (CloseableIterator<FilteredColumnarBatch> files = scan.getScanFiles(engine)) {
            while (files.hasNext()) {
                try (CloseableIterator<Row> fileRows = files.next().getRows()) {
                    while (fileRows.hasNext()) {
                        final Row file = fileRows.next();
                        // Each scan-file row describes one added data file. Its FileStatus is what
                        // the Parquet handler needs to open that file.
                        final FileStatus status = InternalScanFileUtils.getAddFileStatus(file);
                        final CloseableIterator<ColumnarBatch> physical = engine.getParquetHandler().readParquetFiles(
                                io.delta.kernel.internal.util.Utils.singletonCloseableIterator(status),
                                ScanStateRow.getPhysicalDataReadSchema(engine, state), Optional.empty());
                        try (CloseableIterator<FilteredColumnarBatch> data = Scan.transformPhysicalData(engine, state, file, physical)) {
                            while (data.hasNext()) {
                                try (CloseableIterator<Row> values = data.next().getRows()) {
                                    while (values.hasNext()) {
                                        final Row r = values.next();
                                        // Columns are found by name in each row's schema, so the
                                        // output does not depend on the physical column order.
                                        final int[] at = { r.getSchema().indexOf("id"), r.getSchema().indexOf("country"),
                                                r.getSchema().indexOf("item"), r.getSchema().indexOf("amount"), r.getSchema().indexOf("at") };
                                        // Null cells print as "null" through string concatenation.
                                        // The id and country columns are read without a null
                                        // check, so every row must have them.
                                        rows.add(r.getInt(at[0]) + "|" + r.getString(at[1]) + "|"
                                                + (r.isNullAt(at[2]) ? null : r.getString(at[2])) + "|"
                                                + (r.isNullAt(at[3]) ? null : r.getDecimal(at[3])) + "|"
                                                + (r.isNullAt(at[4]) ? null : r.getLong(at[4])));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Sorting makes the result independent of the order of files and batches. The ids 1 to 4
        // are single digits, so rows sort by id.
        Collections.sort(rows);
        return rows;
    }
}
