/*
 * Turns a lookup configuration into the arguments a ProducerFinder needs and opens an iterator
 * over the lookup input's records. The constructor resolves everything once, defaulting the
 * version and flattening the JSON properties into a map, and each buildIterator call then makes a
 * new find request with those fixed values.
 */
package org.talend.components.processing.functions.join;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.helper.JsonHelper;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.source.ProducerFinder;

@Slf4j
public class LookupDatasetConfiguration {

    private final String family;
    private final String inputName;
    private final int version;
    private final Map<String, String> configuration;

    public LookupDatasetConfiguration(final LookupConfiguration cfg) {
        this.family = cfg.getFamily();
        this.inputName = cfg.getName();
        // Falls back to 1 when no version is set; for example, an unset version gives 1 and a
        // version of 3 stays 3.
        this.version = Optional.ofNullable(cfg.getVersion()).orElse(1);
        this.configuration = JsonHelper.flattenAsMap(cfg.getPropertiesJson());
    }

    public Iterator<Record> buildIterator(final ProducerFinder finder) {
        // An IllegalArgumentException from find is logged and rethrown as
        // BadConfigurationException, naming the family and input, appending the original message
        // and keeping it as the cause; any other exception propagates unchanged.
        try {
            return finder.find(family, inputName, version, configuration);
        } catch (IllegalArgumentException ex) {
            log.error("Can't find input '" + inputName + "' for family '" + family + "'");
            throw new BadConfigurationException("Family " + family +
                    " or input " + inputName +
                    " may not exist :\n\t" +
                    ex.getMessage(),
                    ex);
        }
    }
}
