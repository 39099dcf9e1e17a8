package org.talend.components.processing.functions.technical;

import lombok.Setter;

import org.talend.sdk.component.api.service.source.ProducerFinder;

/**
 * The services a host hands to the functions: the producer finder that runs a lookup input.
 */
@Setter
public class ServiceLoaderImpl implements ServiceLoader {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: lost on serialization, after which every lookup returns null.
     */
    private transient ProducerFinder producerFinder;

    @Override
    public <T> T lookup(final Class<T> serviceType) {
        // Only the producer finder is offered; asking for any type it implements also returns it.
        return serviceType.isInstance(producerFinder) ? serviceType.cast(producerFinder) : null;
    }
}
