// Part of the Hyper engine stand-in: the schemas, tables and rows of one database, and its file format
// ("VHYPER01", then per schema its tables: columns (name, type tag, nullability) and rows of typed values).
package com.vallalor.hyperapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Database {

    static final String DEFAULT_SCHEMA = "public";

    private static final byte[] MAGIC = "VHYPER01".getBytes(StandardCharsets.US_ASCII);

    /** schema -> table -> table (unescaped names, in creation order). */
    final Map<String, Map<String, Table>> schemas = new LinkedHashMap<>();

    Database() {
        schemas.put(DEFAULT_SCHEMA, new LinkedHashMap<>());
    }

    Table table(final TableName name) {
        final Table table = schemas.getOrDefault(name.schema(), Map.of()).get(name.getName().getUnescaped());
        if (table == null) {
            throw new HyperException("table " + name + " does not exist");
        }
        return table;
    }

    static final class Table {

        final TableDefinition definition;

        final List<Object[]> rows = new ArrayList<>();

        Table(final TableDefinition definition) {
            this.definition = definition;
        }
    }

    // ------------------------------------------------------------------ file format

    static Database read(final Path file) {
        final Database db = new Database();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            final byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            // Only files written by this class pass the header check, so a database file made by
            // the real Hyper engine is refused here as not a Hyper database file.
            if (!Arrays.equals(magic, MAGIC)) {
                throw new HyperException(file + " is not a Hyper database file");
            }
            for (int s = in.readInt(); s > 0; s--) {
                final String schema = text(in);
                final Map<String, Table> tables = db.schemas.computeIfAbsent(schema, k -> new LinkedHashMap<>());
                for (int t = in.readInt(); t > 0; t--) {
                    final String name = text(in);
                    final List<TableDefinition.Column> columns = new ArrayList<>();
                    for (int c = in.readInt(); c > 0; c--) {
                        columns.add(new TableDefinition.Column(text(in), new SqlType(TypeTag.valueOf(text(in))),
                                in.readBoolean() ? Nullability.NULLABLE : Nullability.NOT_NULLABLE));
                    }
                    final Table table = new Table(new TableDefinition(new TableName(schema, name), columns));
                    for (long r = in.readLong(); r > 0; r--) {
                        final Object[] row = new Object[columns.size()];
                        for (int c = 0; c < row.length; c++) {
                            row[c] = in.readBoolean() ? readValue(in, columns.get(c).getType().getTag()) : null;
                        }
                        table.rows.add(row);
                    }
                    tables.put(name, table);
                }
            }
        } catch (final IOException e) {
            throw new HyperException("Can't read the database " + file, e);
        }
        return db;
    }

    /** Writes the database to a file beside the target, then moves it in place. */
    void write(final Path file) {
        final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            out.write(MAGIC);
            out.writeInt(schemas.size());
            for (final Map.Entry<String, Map<String, Table>> schema : schemas.entrySet()) {
                text(out, schema.getKey());
                out.writeInt(schema.getValue().size());
                for (final Map.Entry<String, Table> table : schema.getValue().entrySet()) {
                    text(out, table.getKey());
                    final List<TableDefinition.Column> columns = table.getValue().definition.getColumns();
                    out.writeInt(columns.size());
                    for (final TableDefinition.Column column : columns) {
                        text(out, column.getName().getUnescaped());
                        text(out, column.getType().getTag().name());
                        out.writeBoolean(column.getNullability() != Nullability.NOT_NULLABLE);
                    }
                    out.writeLong(table.getValue().rows.size());
                    for (final Object[] row : table.getValue().rows) {
                        for (int c = 0; c < row.length; c++) {
                            out.writeBoolean(row[c] != null);
                            if (row[c] != null) {
                                writeValue(out, columns.get(c).getType().getTag(), row[c]);
                            }
                        }
                    }
                }
            }
        } catch (final IOException e) {
            throw new HyperException("Can't write the database " + file, e);
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            throw new HyperException("Can't write the database " + file, e);
        }
    }

    private static void writeValue(final DataOutputStream out, final TypeTag tag, final Object value) throws IOException {
        switch (tag) {
        case BOOL:
            out.writeBoolean((Boolean) value);
            break;
        case SMALL_INT:
            out.writeShort((Short) value);
            break;
        case INT:
        case OID:
            out.writeInt((Integer) value);
            break;
        case BIG_INT:
            out.writeLong((Long) value);
            break;
        case DOUBLE:
            out.writeDouble((Double) value);
            break;
        case BYTES:
        case GEOGRAPHY:
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
            break;
        case DATE:
            out.writeLong(((LocalDate) value).toEpochDay());
            break;
        case TIME:
            out.writeLong(((LocalTime) value).toNanoOfDay());
            break;
        case TIMESTAMP:
            instant(out, ((LocalDateTime) value).toInstant(ZoneOffset.UTC));
            break;
        case TIMESTAMP_TZ:
            instant(out, (Instant) value);
            break;
        default: // NUMERIC (BigDecimal), text types and the others held as their text
            text(out, value.toString());
        }
    }

    private static Object readValue(final DataInputStream in, final TypeTag tag) throws IOException {
        switch (tag) {
        case BOOL:
            return in.readBoolean();
        case SMALL_INT:
            return in.readShort();
        case INT:
        case OID:
            return in.readInt();
        case BIG_INT:
            return in.readLong();
        case DOUBLE:
            return in.readDouble();
        case BYTES:
        case GEOGRAPHY:
            final byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        case DATE:
            return LocalDate.ofEpochDay(in.readLong());
        case TIME:
            return LocalTime.ofNanoOfDay(in.readLong());
        case TIMESTAMP:
            return LocalDateTime.ofInstant(instant(in), ZoneOffset.UTC);
        case TIMESTAMP_TZ:
            return instant(in);
        case NUMERIC:
            return new BigDecimal(text(in));
        default:
            return text(in);
        }
    }

    private static void instant(final DataOutputStream out, final Instant instant) throws IOException {
        out.writeLong(instant.getEpochSecond());
        out.writeInt(instant.getNano());
    }

    private static Instant instant(final DataInputStream in) throws IOException {
        return Instant.ofEpochSecond(in.readLong(), in.readInt());
    }

    private static void text(final DataOutputStream out, final String value) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String text(final DataInputStream in) throws IOException {
        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A TIMESTAMP_TZ value as the engine hands it out. */
    static ZonedDateTime zoned(final Object value) {
        return ((Instant) value).atZone(ZoneOffset.UTC);
    }
}
