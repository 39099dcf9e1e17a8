/*
 * Runs the Claude client as a generic HTTP processor. The constructor hands the Claude
 * configuration to the shared HTTP processor base, then has ConfigurationTranslator fill in the
 * request configuration from it. Record handling is left to the base class's process method.
 */
package org.talend.components.claude.processor;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.claude.service.ConfigurationTranslator;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.processor.AbstractHTTPProcessor;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "ClaudeClient")
@Processor(name = "Client")
@Slf4j
@Documentation("Sends prompts to Anthropic Claude and returns the generated text responses.")
public class ClaudeClientProcessor extends AbstractHTTPProcessor<ClaudeClientConfiguration> {

    public ClaudeClientProcessor(@Option("configuration") final ClaudeClientConfiguration aiConfig,
        final HTTPClientService client,
        final RecordBuilderService recordBuilder,
        final I18n i18n,
        final ConfigurationTranslator translator) {
        super(aiConfig, client, recordBuilder, i18n);
        // The translator fills the object returned by getConfig() in place: datastore, headers,
        // body and HTTP version. Its return value is ignored here, so the settings take effect
        // only through that same object.
        translator.translateClientConfig(getConfig(), aiConfig);
    }

    @Override
    protected RequestConfig translateConfiguration(final ClaudeClientConfiguration config) {
        // Returns an empty RequestConfig. The real values are written later by the translator call
        // in the constructor, not by this method.
        return new RequestConfig();
    }

    @Override
    @ElementListener
    public void process(@Input final Record input, @Output final OutputEmitter<Record> main) {
        // Declared again only to carry the listener and input/output annotations; all the work is
        // done by the inherited implementation.
        super.process(input, main);
    }

}
