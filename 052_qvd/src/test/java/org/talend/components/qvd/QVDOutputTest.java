/*
 * Runs the QVD output and the QVD schema discovery action through an embedded Host, and checks the
 * written files by reading them back with libqvd. output builds the option map for one target
 * file, sales builds three records across many record types, and readBack decodes every row so the
 * assertions see stored values. Each test gets its own temp directory, because the field annotated
 * with TempDir is per instance.
 */
package org.talend.components.qvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.factory.QVDReaderBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.SchemaProperty;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.runtime.host.Host;
import org.talend.sdk.component.runtime.record.RecordBuilderFactoryImpl;

class QVDOutputTest {

    /**
     * Static, so every test runs its jobs through the same Host.
     */
    private static final Host HOST = new Host();

    private final RecordBuilderFactory factory = new RecordBuilderFactoryImpl("test");

    @TempDir
    Path dir;

    private Map<String, String> output(final Path file) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.dataset.datastore.localFilePath", file.toString());
        // The table name and the MIXED_MEMORY_DB mode are fixed, so only the target path varies
        // between tests.
        props.put("configuration.qvdConfiguration.tableName", "sales");
        props.put("configuration.qvdConfiguration.mode", "MIXED_MEMORY_DB");
        return props;
    }

    private List<Record> sales() {
        // A DATETIME entry with the DATE logical type, which the output stores as a date alone, as
        // the LocalDate read back shows.
        final Schema.Entry day = factory.newEntryBuilder().withName("day").withType(Schema.Type.DATETIME).withNullable(true)
                .withLogicalType(SchemaProperty.LogicalType.DATE).build();
        final List<Record> records = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Record 2 has a null name and record 3 has ok false. big runs from 9000000001 to
            // 9000000003, beyond int range.
            records.add(factory.newRecordBuilder().withInt("id", i).withString("name", i == 2 ? null : "item" + i)
                    .withLong("big", 9_000_000_000L + i).withDouble("price", 1.5 * i).withBoolean("ok", i != 3)
                    .withDecimal("total", new BigDecimal("10.25"))
                    .withDateTime(day, ZonedDateTime.of(2024, 1, i, 23, 0, 0, 0, ZoneOffset.ofHours(-2)))
                    .withDateTime("at", ZonedDateTime.of(2024, 1, i, 8, 30, 0, 0, ZoneOffset.UTC)).build());
        }
        return records;
    }

    private static List<Map<String, Object>> readBack(final Path file) throws Exception {
        try (QVDReader reader = QVDReaderBuilder.create().withPath(file).withLoadOnlyHeader(false).build()) {
            reader.open();
            final List<Map<String, Object>> rows = new ArrayList<>();
            // nextRow returns null after the last row, which ends the loop.
            for (Map<String, Object> row = reader.nextRow(); row != null; row = reader.nextRow()) {
                rows.add(row);
            }
            return rows;
        }
    }

    /** Output job: records of every type, one value null, written into a new folder and read back. */
    @Test
    void writesRecordsToQvdFile() throws Exception {
        // The folder new does not exist yet, so the output has to create it before writing.
        final Path file = dir.resolve("new/sales.qvd");
        HOST.run("QVD/Output", output(file), sales());

        final List<Map<String, Object>> rows = readBack(file);
        assertEquals(3, rows.size());
        final Map<String, Object> second = rows.get(1);
        assertEquals(2, second.get("id"));
        assertNull(second.get("name"));
        // The long 9000000000 + 2 comes back as the text 9000000002.
        assertEquals("9000000002", second.get("big"));
        // The stored price is 1.5 × 2 = 3.0.
        assertEquals(3.0, second.get("price"));
        // true is stored as -1.0 and false as 0.0, as record 3 shows next.
        assertEquals(-1.0, second.get("ok"));
        assertEquals(0.0, rows.get(2).get("ok"));
        assertEquals("10.25", second.get("total"));
        // 23:00 at -02:00 is the next day in UTC
        assertEquals(LocalDate.of(2024, 1, 3), second.get("day"));
        // The at value is already UTC, so it keeps 08:30 on its own day.
        assertEquals(LocalDateTime.of(2024, 1, 2, 8, 30), second.get("at"));
        assertEquals("item3", rows.get(2).get("name"));
    }

    /** Schema discovery job: one entry per field of the header, plain or dual. */
    @Test
    void discoversSchemaFromHeader() {
        final Path file = dir.resolve("sales.qvd");
        // Writes a two-row file from JSON. The price values 1.5 and 2 give a DOUBLE column, and
        // the null name still gives STRING.
        HOST.run("QVD/Output", output(file), HOST.records(new StringReader("[{\"id\":1,\"name\":\"a\",\"price\":1.5},{\"id\":2,\"name\":null,\"price\":2}]")));
        final Map<String, String> props = Map.of("configuration.dataset.datastore.localFilePath", file.toString());

        // Without asDual, each header field becomes one plain entry, in header order.
        final Schema plain = (Schema) HOST.action("QVD", "schema_extended", "QVDDataset", props, null);
        assertEquals("id:INT name:STRING price:DOUBLE", describe(plain));

        final Map<String, String> dual = new HashMap<>(props);
        dual.put("configuration.qvdConfiguration.asDual", "true");
        final Schema schema = (Schema) HOST.action("QVD", "schema_extended", "QVDDataset", dual, null);
        // With asDual, the numeric fields id and price become records, while name stays STRING.
        assertEquals("id:RECORD name:STRING price:RECORD", describe(schema));
        assertEquals("number:INT text:STRING", describe(schema.getEntry("id").getElementSchema()));

        final Map<String, String> missing = Map.of("configuration.dataset.datastore.localFilePath", dir.resolve("none.qvd").toString());
        // Discovery on a path with no file fails instead of returning an empty schema.
        assertThrows(ComponentException.class, () -> HOST.action("QVD", "schema_extended", "QVDDataset", missing, null));
    }

    /** An existing file stops the run and stays as it was; no record leaves no file; arrays are refused. */
    @Test
    void guardsTheTargetFile() throws Exception {
        final Path existing = Files.writeString(dir.resolve("old.qvd"), "keep");
        // failIfAlreadyExists is not set, so an existing target stops the run, and the file keeps
        // its four bytes.
        assertThrows(ComponentException.class, () -> HOST.run("QVD/Output", output(existing), sales()));
        assertEquals("keep", Files.readString(existing));

        final Path empty = dir.resolve("empty.qvd");
        // Without records, no file is created at all.
        HOST.run("QVD/Output", output(empty), List.of());
        assertFalse(Files.exists(empty));

        final Record withArray = factory.newRecordBuilder().withArray(factory.newEntryBuilder().withName("tags").withType(Schema.Type.ARRAY)
                .withElementSchema(factory.newSchemaBuilder(Schema.Type.STRING).build()).build(), List.of("a")).build();
        // An array field fails with IllegalArgumentException rather than ComponentException.
        assertThrows(IllegalArgumentException.class, () -> HOST.run("QVD/Output", output(dir.resolve("a.qvd")), List.of(withArray)));

        final Map<String, String> overwrite = output(existing);
        overwrite.put("configuration.failIfAlreadyExists", "false");
        // With failIfAlreadyExists false, the non-QVD file is replaced by a valid file holding the
        // three rows.
        HOST.run("QVD/Output", overwrite, sales());
        assertTrue(readBack(existing).size() == 3);
    }

    private static String describe(final Schema schema) {
        // Joins the entries as name:TYPE with spaces, in schema order. For example, id:INT
        // name:STRING.
        return schema.getEntries().stream().map(e -> e.getName() + ":" + e.getType()).collect(Collectors.joining(" "));
    }
}
