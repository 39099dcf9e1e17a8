/*
 * Component-framework processor that runs a Composite function through FunctionProcessor. The host
 * injects the configuration, a producer finder and the record builder factory. The finder is
 * wrapped in a ServiceLoaderImpl, so functions that Composite builds by name can get it through
 * lookup.
 */
package org.talend.components.processing.functions.technical;

import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.source.ProducerFinder;

/**
 * Runs a JSON list of functions on each record, the lookup inputs of Join found through the host's
 * producer finder.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Composite")
@Documentation("Apply a list of functions, one after the other, to each record.")
public class CompositeProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 1L;

    public CompositeProcessor(final CompositeConfiguration configuration, final ProducerFinder producerFinder,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new Composite(configuration, services(producerFinder)), recordBuilderFactory);
    }

    /**
     * Each processor gets its own loader, holding only the host's producer finder; that field is
     * transient, so it does not survive serialization.
     */
    private static ServiceLoader services(final ProducerFinder producerFinder) {
        final ServiceLoaderImpl services = new ServiceLoaderImpl();
        services.setProducerFinder(producerFinder);
        return services;
    }
}
