// Stand-in for the stream library's CSV writer: a header line from the first record's entries (when asked),
// then one line per record; null is an empty field, dates ISO-8601, bytes Base64, records JSON.
package org.talend.components.common.stream.output.csv;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.common.stream.api.output.TargetFinder;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.csv.CSVConfiguration;
import org.talend.components.common.stream.output.json.RecordToJson;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

public class CSVRecordWriter implements RecordWriter {

    private final TargetFinder target;

    private final CSVConfiguration configuration;

    private CSVPrinter printer;

    private boolean started;

    public CSVRecordWriter(final TargetFinder target, final CSVConfiguration configuration) {
        this.target = target;
        this.configuration = configuration;
    }

    @Override
    public void init(final ContentFormat config) throws IOException {
        if (printer == null) {
            printer = new CSVPrinter(new OutputStreamWriter(target.find(), Charset.forName(configuration.getEncoding())),
                    CSVFormat.DEFAULT.builder().setDelimiter(configuration.getFieldSeparator()).get());
        }
    }

    @Override
    public void add(final Record record) throws IOException {
        init(null);
        final List<Schema.Entry> entries = record.getSchema().getEntries();
        if (!started && configuration.isHeader()) {
            final List<String> names = new ArrayList<>();
            entries.forEach(e -> names.add(e.getName()));
            printer.printRecord(names);
        }
        started = true;
        final List<String> values = new ArrayList<>();
        for (final Schema.Entry entry : entries) {
            values.add(text(entry, record));
        }
        printer.printRecord(values);
    }

    private static String text(final Schema.Entry entry, final Record record) {
        switch (entry.getType()) {
        case DATETIME:
            final ZonedDateTime date = record.getDateTime(entry.getName());
            return date == null ? null : date.toString();
        case RECORD:
            final Record nested = record.getRecord(entry.getName());
            return nested == null ? null : new RecordToJson().fromRecord(nested).toString();
        case BYTES:
            final byte[] bytes = record.getBytes(entry.getName());
            return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
        default:
            final Object value = record.get(Object.class, entry.getName());
            return value == null ? null : value.toString();
        }
    }

    @Override
    public void flush() throws IOException {
        if (printer != null) {
            printer.flush();
        }
    }

    @Override
    public void close() throws IOException {
        init(null);
        printer.close();
    }
}
