// Stand-in for the stream library's RecordIORepository: finds the writer or reader supplier of a format
// configuration class. Suppliers living in other modules of the library are looked up by class name.
package org.talend.components.common.stream.api;

import java.util.Map;

import org.talend.components.common.stream.api.input.RecordReaderSupplier;
import org.talend.components.common.stream.api.output.RecordWriterSupplier;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.service.Service;

@Service
public class RecordIORepository {

    private static final String FORMAT = "org.talend.components.common.stream.format.";

    private static final String STREAM = "org.talend.components.common.stream.";

    private static final Map<String, String> WRITERS = Map.of(
            FORMAT + "csv.CSVConfiguration", STREAM + "output.csv.CSVWriterSupplier",
            FORMAT + "json.JsonConfiguration", STREAM + "output.json.JsonWriterSupplier",
            FORMAT + "qvd.QVDWriterConfiguration", STREAM + "output.qvd.QVDWriterSupplier");

    private static final Map<String, String> READERS = Map.of(
            FORMAT + "csv.CSVConfiguration", STREAM + "input.csv.CSVReaderSupplier",
            FORMAT + "json.JsonConfiguration", STREAM + "input.json.JsonReaderSupplier");

    public RecordWriterSupplier findWriter(final Class<? extends ContentFormat> format) {
        return find(WRITERS, format, RecordWriterSupplier.class);
    }

    public RecordReaderSupplier findReader(final Class<? extends ContentFormat> format) {
        return find(READERS, format, RecordReaderSupplier.class);
    }

    private static <T> T find(final Map<String, String> suppliers, final Class<?> format, final Class<T> type) {
        final String supplier = format == null ? null : suppliers.get(format.getName());
        if (supplier == null) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " for format " + format);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = format.getClassLoader();
        }
        try {
            return type.cast(Class.forName(supplier, true, loader).getConstructor().newInstance());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Format " + format.getName() + " needs " + supplier + " on the class path", e);
        }
    }
}
