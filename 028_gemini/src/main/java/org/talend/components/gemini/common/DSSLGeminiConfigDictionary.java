/*
 * Builds a DSSL dictionary backed by a record that holds the dataset's model and prompt under the
 * keys from DSSLCompatibleParameter. The record is built in a static helper because the superclass
 * constructor call must come first and needs it as an argument.
 */
package org.talend.components.gemini.common;

import org.apache.commons.text.StringEscapeUtils;
import org.talend.components.common.dssldictionary.DSSLDictionary;
import org.talend.components.gemini.dataset.GeminiDataset;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class DSSLGeminiConfigDictionary extends DSSLDictionary {

    public DSSLGeminiConfigDictionary(final GeminiDataset.DatasetConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(buildRecordFromConfiguration(configuration, recordBuilderFactory), null, recordBuilderFactory, true, true);
    }

    private static Record buildRecordFromConfiguration(final GeminiDataset.DatasetConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        Record.Builder builder = recordBuilderFactory.newRecordBuilder();
        // Values are escaped with escapeJson so they can be placed inside quoted JSON strings, as
        // in the request templates, without breaking the body. escapeJson returns null for a null
        // model or prompt.
        builder.withString(DSSLCompatibleParameter.MODEL,
                StringEscapeUtils.escapeJson(configuration.getModel()));
        builder.withString(DSSLCompatibleParameter.PROMPT,
                StringEscapeUtils.escapeJson(configuration.getPrompt()));
        return builder.build();
    }
}
