/*
 * Supplies string-substitution dictionaries. Each call wraps the given record in a new
 * DSSLDictionary and passes on the parser factory, record builder factory and not-found logging
 * flag, with true fixed as the last flag.
 */
package org.talend.components.gemini.common;

import java.util.function.UnaryOperator;

import javax.json.stream.JsonParserFactory;

import org.talend.components.common.dssldictionary.DSSLDictionary;
import org.talend.components.http.service.provider.DictionaryProvider;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class DSSLGeminiDictionaryProvider implements DictionaryProvider {

    @Override
    public UnaryOperator<String> createDictionary(final Record rec,
            final JsonParserFactory jsonParserFactory,
            final RecordBuilderFactory recordBuilderFactory,
            final boolean logIfNotFound) {
        // The empty braces make an anonymous subclass, so an instance is created even if
        // DSSLDictionary is abstract.
        return new DSSLDictionary(rec, jsonParserFactory, recordBuilderFactory, logIfNotFound, true) {};
    }
}
