package org.talend.components.processing.functions.technical;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * The lookup input of the Join tests: emits the rows of "id,country;1,FR;..." (first row = field names).
 */
@Emitter(name = "TestLookup")
public class LookupEmitter implements Serializable {

    private final Iterator<Record> records;

    public LookupEmitter(@Option("configuration") final Rows configuration, final RecordBuilderFactory factory) {
        final String[] rows = configuration.getCsv().split(";");
        final String[] names = rows[0].split(",");
        final List<Record> list = new ArrayList<>();
        for (int i = 1; i < rows.length; i++) {
            final String[] values = rows[i].split(",");
            final Record.Builder builder = factory.newRecordBuilder();
            for (int j = 0; j < names.length; j++) {
                builder.withString(names[j], values[j]);
            }
            list.add(builder.build());
        }
        records = list.iterator();
    }

    @Producer
    public Record next() {
        return records.hasNext() ? records.next() : null;
    }

    @Data
    public static class Rows implements Serializable {

        @Option
        private String csv;
    }
}
