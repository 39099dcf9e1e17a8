// Stand-in for the QVD library's reader: parses the XML header of a QVD file and, unless only the header is
// asked for, its symbol tables and bit-packed rows.
package com.caltenor.libqvd.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.caltenor.libqvd.common.api.model.ConsolidatedType.JavaType;
import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.impl.DataConverter;

public final class QVDReader implements AutoCloseable {

    private final Path path;

    private final boolean loadOnlyHeader;

    private Header header;

    private List<List<Object>> symbols;

    private ByteBuffer rows;

    private int row;

    public QVDReader(final Path path, final boolean loadOnlyHeader) {
        this.path = path;
        this.loadOnlyHeader = loadOnlyHeader;
    }

    public void open() throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            // the XML header ends with "\r\n" and a NUL byte, after which the binary part starts
            final ByteArrayOutputStream xml = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) > 0) {
                xml.write(b);
            }
            if (b < 0) {
                throw new IOException("Not a QVD file: " + path);
            }
            header = Header.parse(xml.toByteArray());
            if (loadOnlyHeader) {
                return;
            }
            final ByteBuffer data = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            symbols = new ArrayList<>();
            for (final Header.HeaderField field : header.getFields()) {
                symbols.add(readSymbols(data.slice((int) field.getOffset(), (int) field.getLength()).order(ByteOrder.LITTLE_ENDIAN),
                        field));
            }
            rows = data.slice((int) header.getOffset(), (int) header.getLength());
        }
    }

    public Header getHeader() {
        return header;
    }

    /** The next row, field name to value (Integer, Double, String, LocalDate, LocalDateTime or null); null at the end. */
    public Map<String, Object> nextRow() {
        if (rows == null) {
            throw new IllegalStateException("Reader not opened with its rows");
        }
        if (row >= header.getNoOfRecords()) {
            return null;
        }
        final int start = row++ * header.getRecordByteSize();
        final Map<String, Object> values = new LinkedHashMap<>();
        for (int f = 0; f < header.getFields().size(); f++) {
            final Header.HeaderField field = header.getFields().get(f);
            long stored = 0;
            for (int bit = 0; bit < field.getBitWidth(); bit++) {
                final int at = field.getBitOffset() + bit;
                if ((rows.get(start + at / 8) >> (at % 8) & 1) != 0) {
                    stored |= 1L << bit;
                }
            }
            final long index = stored + field.getBias();
            values.put(field.getFieldName(), index < 0 ? null : symbols.get(f).get((int) index));
        }
        return values;
    }

    private static List<Object> readSymbols(final ByteBuffer in, final Header.HeaderField field) throws IOException {
        final JavaType type = field.getConsolidatedType().getType();
        final List<Object> values = new ArrayList<>(field.getNoOfSymbols());
        while (in.hasRemaining()) {
            final byte kind = in.get();
            switch (kind) {
            case 1:
                values.add(in.getInt());
                break;
            case 2:
                values.add(in.getDouble());
                break;
            case 4:
                values.add(string(in));
                break;
            case 5:
            case 6:
                final double number = kind == 5 ? in.getInt() : in.getDouble();
                final String text = string(in);
                values.add(type == JavaType.DATE ? DataConverter.toLocalDate(number)
                        : type == JavaType.TIMESTAMP ? DataConverter.toLocalDateTime(number) : text);
                break;
            default:
                throw new IOException("Unknown QVD symbol type " + kind + " in field " + field.getFieldName());
            }
        }
        return values;
    }

    private static String string(final ByteBuffer in) {
        final int start = in.position();
        while (in.get() != 0) {
            // up to the NUL ending the text
        }
        final byte[] bytes = new byte[in.position() - start - 1];
        in.get(start, bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        symbols = null;
        rows = null;
    }
}
