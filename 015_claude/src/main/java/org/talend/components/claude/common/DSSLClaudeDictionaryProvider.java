/*
 * Implements the HTTP component's DictionaryProvider hook by returning a DSSL dictionary over the
 * given record.
 */
package org.talend.components.claude.common;

import java.util.function.UnaryOperator;

import javax.json.stream.JsonParserFactory;

import org.talend.components.common.dssldictionary.DSSLDictionary;
import org.talend.components.http.service.provider.DictionaryProvider;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class DSSLClaudeDictionaryProvider implements DictionaryProvider {
    public UnaryOperator<String> createDictionary(Record rec, JsonParserFactory jsonParserFactory,
                RecordBuilderFactory recordBuilderFactory, boolean logIfNotFound) {
        // Uses an anonymous subclass of the base DSSLDictionary, passing the caller's parser
        // factory and logging flag and fixing the last flag to true.
        return new DSSLDictionary(rec, jsonParserFactory, recordBuilderFactory, logIfNotFound, true) {};
    }
}
