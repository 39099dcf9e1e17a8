// Stand-in for the QVD library's writer: collects the symbols of each field and the rows' symbol indexes, then
// writes the QVD layout: XML table header, "\r\n\0", one symbol table per field, and the bit-packed row table.
package com.caltenor.libqvd.writer.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.caltenor.libqvd.common.impl.DataConverter;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.Metadata;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.Mode;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.WriterSettings;

public final class QVDFileWriter implements QVDWriter {

    private static final int TEXT = 1, INT = 2, REAL = 4, DATE = 8, TIMESTAMP = 16;

    private static final DateTimeFormatter TIMESTAMP_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]");

    private final WritableByteChannel channel;

    private final Metadata metadata;

    private final WriterSettings settings;

    private final Map<String, Integer> positions = new HashMap<>();

    private final List<Field> fields = new ArrayList<>();

    private final List<int[]> memoryRows = new ArrayList<>();

    private Path spill;

    private DataOutputStream spillOut;

    private int rowCount;

    private int[] current;

    public QVDFileWriter(final WritableByteChannel channel, final Metadata metadata, final WriterSettings settings) {
        this.channel = channel;
        this.metadata = metadata;
        this.settings = settings;
    }

    @Override
    public void init(final List<String> fieldNames) {
        for (final String name : fieldNames) {
            if (positions.putIfAbsent(name, fields.size()) != null) {
                throw new IllegalArgumentException("Duplicate QVD field " + name);
            }
            fields.add(new Field(name));
        }
    }

    @Override
    public void newRow() {
        current = new int[fields.size()];
        Arrays.fill(current, -1);
    }

    @Override
    public void setString(final String field, final String value) {
        set(field, TEXT, symbol(4, null, value));
    }

    @Override
    public void setInt(final String field, final int value) {
        set(field, INT, symbol(1, value, null));
    }

    @Override
    public void setDouble(final String field, final double value) {
        set(field, REAL, symbol(2, value, null));
    }

    @Override
    public void setLocalDate(final String field, final LocalDate value) {
        set(field, DATE, symbol(5, DataConverter.toDayNumber(value), value.toString()));
    }

    @Override
    public void setLocalDateTime(final String field, final LocalDateTime value) {
        set(field, TIMESTAMP, symbol(6, DataConverter.toDayNumber(value), TIMESTAMP_TEXT.format(value)));
    }

    @Override
    public void finishRow() {
        if (current == null) {
            throw new IllegalStateException("finishRow without newRow");
        }
        for (int f = 0; f < current.length; f++) {
            fields.get(f).hasNull |= current[f] < 0;
        }
        if (settings.getMode() == Mode.MEMORY) {
            memoryRows.add(current);
        } else {
            try {
                if (spillOut == null) {
                    spill = Files.createTempFile("qvd-rows", ".bin");
                    spillOut = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(spill)));
                }
                for (final int index : current) {
                    spillOut.writeInt(index);
                }
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        rowCount++;
        current = null;
    }

    @Override
    public void write() throws IOException {
        long symbolOffset = 0;
        int bitOffset = 0;
        for (final Field field : fields) {
            field.offset = symbolOffset;
            symbolOffset += field.symbolBytes.size();
            field.bias = field.hasNull ? -2 : 0;
            final long storedMax = field.symbolCount - 1L - field.bias;
            field.bitWidth = storedMax <= 0 ? 0 : 64 - Long.numberOfLeadingZeros(storedMax);
            field.bitOffset = bitOffset;
            bitOffset += field.bitWidth;
        }
        final int recordSize = (bitOffset + 7) / 8;
        final byte[] header = (header(symbolOffset, recordSize) + "\r\n\0").getBytes(StandardCharsets.UTF_8);
        write(ByteBuffer.wrap(header));
        for (final Field field : fields) {
            write(ByteBuffer.wrap(field.symbolBytes.toByteArray()));
        }
        final ByteBuffer packed = settings.isDirectBuffer() ? ByteBuffer.allocateDirect(Math.max(recordSize, 1) * 1024)
                : ByteBuffer.allocate(Math.max(recordSize, 1) * 1024);
        final byte[] record = new byte[recordSize];
        try (DataInputStream spilled = spill == null ? null : spillIn()) {
            for (int r = 0; r < rowCount; r++) {
                final int[] row = spilled == null ? memoryRows.get(r) : readRow(spilled);
                Arrays.fill(record, (byte) 0);
                for (int f = 0; f < fields.size(); f++) {
                    final Field field = fields.get(f);
                    final long stored = row[f] < 0 ? 0 : row[f] - (long) field.bias;
                    for (int bit = 0; bit < field.bitWidth; bit++) {
                        if ((stored >> bit & 1) != 0) {
                            final int at = field.bitOffset + bit;
                            record[at / 8] |= (byte) (1 << (at % 8));
                        }
                    }
                }
                if (packed.remaining() < recordSize) {
                    packed.flip();
                    write(packed);
                    packed.clear();
                }
                packed.put(record);
            }
        } finally {
            if (spill != null) {
                Files.deleteIfExists(spill);
            }
        }
        packed.flip();
        write(packed);
    }

    private DataInputStream spillIn() throws IOException {
        spillOut.close();
        return new DataInputStream(new BufferedInputStream(Files.newInputStream(spill)));
    }

    private int[] readRow(final DataInputStream in) throws IOException {
        final int[] row = new int[fields.size()];
        for (int f = 0; f < row.length; f++) {
            row[f] = in.readInt();
        }
        return row;
    }

    private void write(final ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    private void set(final String name, final int kind, final ByteBuffer symbol) {
        final Integer position = positions.get(name);
        if (position == null) {
            throw new IllegalArgumentException("Unknown QVD field " + name);
        }
        if (current == null) {
            throw new IllegalStateException("Value set outside a row");
        }
        final Field field = fields.get(position);
        field.kinds |= kind;
        Integer index = settings.isEnableDeduplication() ? field.symbols.get(symbol) : null;
        if (index == null) {
            index = field.symbolCount++;
            field.symbols.put(symbol, index);
            field.symbolBytes.write(symbol.array(), 0, symbol.limit());
        }
        current[position] = index;
    }

    /** One symbol: its type byte (1 int, 2 double, 4 text, 5 int and text, 6 double and text), number, text. */
    private static ByteBuffer symbol(final int type, final Number number, final String text) {
        final byte[] chars = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        final ByteBuffer buffer = ByteBuffer.allocate(1 + 8 + chars.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) type);
        if (type == 1 || type == 5) {
            buffer.putInt(number.intValue());
        } else if (type == 2 || type == 6) {
            buffer.putDouble(number.doubleValue());
        }
        if (text != null) {
            buffer.put(chars).put((byte) 0);
        }
        buffer.flip();
        return ByteBuffer.wrap(Arrays.copyOf(buffer.array(), buffer.limit()));
    }

    private String header(final long symbolLength, final int recordSize) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<QvdTableHeader>\r\n");
        tag(xml, "  ", "QvBuildNo", String.valueOf(metadata.getQvBuildNo()));
        tag(xml, "  ", "CreatorDoc", metadata.getCreatorDoc());
        tag(xml, "  ", "CreateUtcTime", LocalDateTime.now(DataConverter.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        tag(xml, "  ", "SourceFileSize", "-1");
        tag(xml, "  ", "TableName", metadata.getTableName());
        xml.append("  <Fields>\r\n");
        for (final Field f : fields) {
            final boolean text = (f.kinds & TEXT) != 0;
            final String type = f.kinds == 0 || text ? "UNKNOWN" : f.kinds == DATE ? "DATE" : f.kinds == TIMESTAMP ? "TIMESTAMP"
                    : f.kinds == INT ? "INTEGER" : "REAL";
            final String tags = f.kinds == 0 ? "" : text ? "<String>$text</String>" : f.kinds == DATE
                    ? "<String>$numeric</String><String>$integer</String><String>$date</String>"
                    : f.kinds == TIMESTAMP ? "<String>$numeric</String><String>$timestamp</String>"
                    : f.kinds == INT ? "<String>$numeric</String><String>$integer</String>" : "<String>$numeric</String>";
            xml.append("    <QvdFieldHeader>\r\n");
            tag(xml, "      ", "FieldName", f.name);
            tag(xml, "      ", "BitOffset", String.valueOf(f.bitOffset));
            tag(xml, "      ", "BitWidth", String.valueOf(f.bitWidth));
            tag(xml, "      ", "Bias", String.valueOf(f.bias));
            xml.append("      <NumberFormat><Type>").append(type).append("</Type><nDec>0</nDec><UseThou>0</UseThou></NumberFormat>\r\n");
            tag(xml, "      ", "NoOfSymbols", String.valueOf(f.symbolCount));
            tag(xml, "      ", "Offset", String.valueOf(f.offset));
            tag(xml, "      ", "Length", String.valueOf(f.symbolBytes.size()));
            xml.append("      <Tags>").append(tags).append("</Tags>\r\n");
            xml.append("    </QvdFieldHeader>\r\n");
        }
        xml.append("  </Fields>\r\n  <Compression></Compression>\r\n");
        tag(xml, "  ", "RecordByteSize", String.valueOf(recordSize));
        tag(xml, "  ", "NoOfRecords", String.valueOf(rowCount));
        tag(xml, "  ", "Offset", String.valueOf(symbolLength));
        tag(xml, "  ", "Length", String.valueOf((long) rowCount * recordSize));
        return xml.append("</QvdTableHeader>").toString();
    }

    private static void tag(final StringBuilder xml, final String indent, final String name, final String value) {
        final String escaped = value == null ? ""
                : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        xml.append(indent).append('<').append(name).append('>').append(escaped).append("</").append(name).append(">\r\n");
    }

    private static final class Field {

        private final String name;

        private final Map<ByteBuffer, Integer> symbols = new HashMap<>();

        private final ByteArrayOutputStream symbolBytes = new ByteArrayOutputStream();

        private int symbolCount;

        private int kinds;

        private boolean hasNull;

        private int bias;

        private int bitWidth;

        private int bitOffset;

        private long offset;

        Field(final String name) {
            this.name = name;
        }
    }
}
