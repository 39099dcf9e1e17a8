/*
 * Runtime of the input. At start it turns the component's own configuration type into an
 * ODataInputConfiguration, creates a client for the dataset, picks one reader and primes it with
 * the v4 request URI. Each produce call goes straight to that reader. At shutdown the reader's
 * last count is stored in the runtime context. Subclasses only supply translateConfiguration.
 */
package org.talend.components.odata.runtime.input;

import java.io.Serializable;
import java.net.URI;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.olingo.client.api.ODataClient;
import org.talend.components.odata.service.ODataService;
import org.talend.components.odata.service.ODataUIService;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * The input's runtime: builds the request URI from the configuration (key, query options, custom URL parameters),
 * reads with the reader the return type and the key choose, and gives the last "@odata.count" as a variable after
 * the run.
 */
public abstract class AbstractODataInput<T> implements Serializable {

    private final ODataService service;

    private final T configuration;

    private final RecordBuilderFactory recordBuilderFactory;

    /**
     * Transient: it is not serialized with the component and is rebuilt by init, so init has to
     * run before next.
     */
    private transient AbstractOdataDataReader reader;

    /**
     * Injected by the framework; release checks it for null before storing the count.
     */
    @RuntimeContext
    private RuntimeContextHolder context;

    public AbstractODataInput(final ODataService service, final T configuration, final RecordBuilderFactory recordBuilderFactory) {
        this.service = service;
        this.configuration = configuration;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    /**
     * Maps the subclass's configuration type onto the common input configuration; init calls it
     * once.
     */
    public abstract ODataInputConfiguration translateConfiguration(T config);

    @PostConstruct
    public void init() {
        final ODataInputConfiguration config = translateConfiguration(configuration);
        final ODataClient client = service.createClient(config.getDataset());
        // The order matters. RAW wins over the key flag, so a raw read with a key still uses the
        // raw reader; only a record read with useKey gets the single-entity reader.
        if (config.getReturnType() == ReturnType.RAW) {
            reader = new OdataRawDataReader(service, recordBuilderFactory, client, config);
        } else if (config.isUseKey()) {
            reader = new OdataSingleEntityDataReader(service, recordBuilderFactory, client, config);
        } else {
            reader = new OdataEntitySetDataReader(service, recordBuilderFactory, client, config);
        }
        // The URI always comes from buildV4, so $search is included when its flag is on.
        reader.init(buildUri(client, config));
    }

    @Producer
    public Record next() {
        // When the reader returns null, the input ends.
        return reader.next();
    }

    @PreDestroy
    public void release() {
        // reader is null when init never completed, and context is null when it was not injected.
        // The count itself may be null if no response carried one.
        if (context != null && reader != null) {
            context.set(ODataUIService.ODATA_COUNT_AFTER_VARIABLE, reader.getCount());
        }
    }

    private URI buildUri(final ODataClient client, final ODataInputConfiguration config) {
        return new OdataUriBuilder(service, client).buildV4(config);
    }
}
