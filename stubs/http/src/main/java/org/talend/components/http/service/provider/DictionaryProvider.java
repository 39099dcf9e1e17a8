// Stand-in for the maker's HTTP connector: a plug-in (found with ServiceLoader) that gives, for an input record, the
// dictionary resolving the {.input.x} placeholders of a request.
package org.talend.components.http.service.provider;

import java.util.function.UnaryOperator;

import javax.json.stream.JsonParserFactory;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public interface DictionaryProvider {

    UnaryOperator<String> createDictionary(Record record, JsonParserFactory jsonParserFactory, RecordBuilderFactory recordBuilderFactory,
            boolean logIfNotFound);
}
