/*
 * A Gemini processor built on the shared HTTP processor. translateConfiguration sets nothing
 * itself; after the base constructor returns, the constructor hands the base's request config and
 * the Gemini configuration to ConfigurationTranslator. Record processing is left to the base
 * class.
 */
package org.talend.components.gemini.processor;

import org.talend.components.gemini.service.ConfigurationTranslator;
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

/**
 * Saved configurations carry version 1.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "Gemini")
@Processor(name = "Client")
@Documentation("Sends prompts to Google Gemini and returns the selected part of each response.")
public class GeminiClientProcessor extends AbstractHTTPProcessor<GeminiClientConfiguration> {

    public GeminiClientProcessor(@Option("configuration") final GeminiClientConfiguration aiConfig,
        final HTTPClientService client,
        final RecordBuilderService recordBuilder,
        final I18n i18n,
        final ConfigurationTranslator translator) {
        // super must come first in Java, which is why the translator call can only follow it.
        super(aiConfig, client, recordBuilder, i18n);
        // getConfig() is reachable only once super(...) has returned; the translator fills it in place.
        translator.translateClientConfig(getConfig(), aiConfig);
    }

    @Override
    protected RequestConfig translateConfiguration(final GeminiClientConfiguration config) {
        // Returns an empty RequestConfig; the Gemini settings are applied by the translator call
        // in the constructor.
        return new RequestConfig();
    }

    @Override
    @ElementListener
    public void process(@Input final Record input, @Output final OutputEmitter<Record> main) {
        // Overridden only to carry @ElementListener on this class; all work is done by the base
        // process.
        super.process(input, main);
    }

}
