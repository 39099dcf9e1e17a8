/*
 * Replaces placeholders inside a JSON body text. substitute resolves .config-prefixed keys against
 * the Claude dataset configuration through DSSLClaudeConfigDictionary. substituteInputWithEmpty
 * resolves input-prefixed keys to a fixed value. Both use the input opener and closer defined by
 * RecordBuilderService, so they read the same placeholder syntax.
 */
package org.talend.components.claude.service;

import java.util.function.UnaryOperator;

import org.talend.components.claude.common.DSSLClaudeConfigDictionary;
import org.talend.components.claude.dataset.ClaudeDataset;
import org.talend.components.common.httpclient.api.substitutor.Substitutor;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Service
public class SubstituteService extends BaseService {

    /**
     * Key prefix that config placeholders must start with; for example, {.config.model} is looked
     * up through the dictionary.
     */
    public static final String CONFIG_SUBSTITUTION_KEY_PREFIX = ".config";

    @Service
    private RecordBuilderFactory recordBuilderFactory;
    /**
     * Builds a new Substitutor on each call, so no state is kept between calls. The dictionary is
     * given the record builder factory along with the configuration.
     */
    public String substitute(final ClaudeDataset.DatasetConfiguration configuration, final String json) {

        // create configuration
        final Substitutor.PlaceholderConfiguration placeholderConfiguration = new Substitutor.PlaceholderConfiguration(
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_OPENER,
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_CLOSER, CONFIG_SUBSTITUTION_KEY_PREFIX);

        // create substitutor
        final Substitutor substitutor = new Substitutor(placeholderConfiguration,
                new DSSLClaudeConfigDictionary(configuration, recordBuilderFactory));

        // apply substitutions
        return substitutor.replace(json);
    }

    public String substituteInputWithEmpty(final String json) {
        // Every input placeholder, whatever its key, is replaced by the text 0. For example,
        // "content": "{.input.content}" becomes "content": "0".
        UnaryOperator<String> dictionary = s -> "0";

        // create configuration
        final Substitutor.PlaceholderConfiguration placeholderConfiguration = new Substitutor.PlaceholderConfiguration(
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_OPENER,
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_CLOSER,
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_PREFIX_KEY);

        // create substitutor
        final Substitutor substitutor = new Substitutor(placeholderConfiguration, dictionary);

        // apply substitutions
        return substitutor.replace(json);
    }
}
