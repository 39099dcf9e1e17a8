/*
 * Builds a DSSL dictionary over a one-record source that holds the dataset's model and prompt.
 * Both values are JSON-escaped so they can be substituted inside the quoted strings of the request
 * templates. The constructor builds that record before anything else and hands it to the
 * DSSLDictionary base, passing no JSON parser factory.
 */
package org.talend.components.claude.common;

import org.apache.commons.text.StringEscapeUtils;
import org.talend.components.claude.dataset.ClaudeDataset;
import org.talend.components.common.dssldictionary.DSSLDictionary;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class DSSLClaudeConfigDictionary extends DSSLDictionary {

    public DSSLClaudeConfigDictionary(final ClaudeDataset.DatasetConfiguration configuration,
                                  final RecordBuilderFactory recordBuilderFactory) {
        super(buildRecordFromConfiguration(configuration, recordBuilderFactory), null, recordBuilderFactory, true, true);
    }

    private static Record buildRecordFromConfiguration(final ClaudeDataset.DatasetConfiguration configuration,
                                                      final RecordBuilderFactory recordBuilderFactory) {
        Record.Builder builder = recordBuilderFactory.newRecordBuilder();
        // The escaping turns quotes, backslashes and line breaks into JSON escapes. For example, a
        // prompt containing say "hi" then cannot close the template's string early.
        builder.withString(DSSLCompatibleParameter.MODEL, StringEscapeUtils.escapeJson(configuration.getModel()));
        builder.withString(DSSLCompatibleParameter.PROMPT,
                StringEscapeUtils.escapeJson(configuration.getPrompt()));
        return builder.build();
    }
}
