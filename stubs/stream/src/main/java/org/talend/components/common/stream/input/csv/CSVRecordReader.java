// Stand-in for the stream library's CSV reader: one record of text fields per line, named by the header line
// (or field0, field1, ... without one).
package org.talend.components.common.stream.input.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.common.stream.format.csv.CSVConfiguration;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class CSVRecordReader implements RecordReader {

    private final RecordBuilderFactory factory;

    private final CSVConfiguration configuration;

    private CSVParser parser;

    public CSVRecordReader(final RecordBuilderFactory factory, final CSVConfiguration configuration) {
        this.factory = factory;
        this.configuration = configuration;
    }

    @Override
    public Iterator<Record> read(final InputStream in) {
        final CSVFormat.Builder format = CSVFormat.DEFAULT.builder().setDelimiter(configuration.getFieldSeparator());
        if (configuration.isHeader()) {
            format.setHeader().setSkipHeaderRecord(true);
        }
        try {
            parser = CSVParser.parse(new InputStreamReader(in, Charset.forName(configuration.getEncoding())), format.get());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        final List<String> names = parser.getHeaderNames();
        final Iterator<CSVRecord> lines = parser.iterator();
        return new Iterator<>() {

            @Override
            public boolean hasNext() {
                return lines.hasNext();
            }

            @Override
            public Record next() {
                final CSVRecord line = lines.next();
                final Record.Builder builder = factory.newRecordBuilder();
                for (int i = 0; i < line.size(); i++) {
                    builder.withString(i < names.size() ? names.get(i) : "field" + i, line.get(i));
                }
                return builder.build();
            }
        };
    }

    @Override
    public void close() {
        try {
            if (parser != null) {
                parser.close();
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
