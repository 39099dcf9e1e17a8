/*
 * Replaces placeholders in a JSON string with values from a Gemini dataset configuration. It uses
 * the shared Substitutor with the opener and closer of RecordBuilderService and the .config
 * prefix.
 */
package org.talend.components.gemini.service;

import org.talend.components.common.httpclient.api.substitutor.Substitutor;
import org.talend.components.gemini.common.DSSLGeminiConfigDictionary;
import org.talend.components.gemini.dataset.GeminiDataset;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Service
public class SubstituteService extends BaseService {

    /** Prefix of the placeholders resolved from the dataset configuration: {.config.model}, {.config.prompt}. */
    public static final String CONFIG_SUBSTITUTION_KEY_PREFIX = ".config";

    /**
     * Handed to the configuration dictionary that looks up the placeholder values.
     */
    @Service
    private RecordBuilderFactory recordBuilderFactory;

    public String substitute(final GeminiDataset.DatasetConfiguration configuration, final String json) {
        // A new Substitutor and dictionary are built on every call, so each call reads only the
        // configuration it is given and nothing is kept between calls.
        final Substitutor.PlaceholderConfiguration placeholderConfiguration = new Substitutor.PlaceholderConfiguration(
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_OPENER,
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_CLOSER, CONFIG_SUBSTITUTION_KEY_PREFIX);
        final Substitutor substitutor = new Substitutor(placeholderConfiguration,
                new DSSLGeminiConfigDictionary(configuration, recordBuilderFactory));
        return substitutor.replace(json);
    }
}
