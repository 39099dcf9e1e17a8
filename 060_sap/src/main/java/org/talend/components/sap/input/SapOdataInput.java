/*
 * Emits records read from an SAP OData service. At startup, init turns the SAP input configuration
 * into the generic OData input configuration and creates a client from its dataset. It then builds
 * the request URI for V2 or V4, and for V2 record output it reads the service metadata to derive a
 * schema. Next it picks one of six readers by version, return type and key lookup, and initializes
 * that reader with the URI. Each next call delegates to the reader, and finish publishes the
 * reader's count as the @odata.count return variable when a runtime context is present.
 */
package org.talend.components.sap.input;

import java.io.Serializable;
import java.net.URI;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.commons.api.edm.Edm;
import org.talend.components.odata.runtime.input.ODataInputConfiguration;
import org.talend.components.odata.runtime.input.OdataDataReader;
import org.talend.components.odata.runtime.input.OdataRecordBuilder;
import org.talend.components.odata.runtime.input.OdataUriBuilder;
import org.talend.components.odata.runtime.input.ReturnType;
import org.talend.components.odata.runtime.input.V2OdataEntitySetDataReader;
import org.talend.components.odata.runtime.input.V2OdataRawDataReader;
import org.talend.components.odata.runtime.input.V2OdataSingleEntityDataReader;
import org.talend.components.odata.runtime.input.V4OdataEntitySetDataReader;
import org.talend.components.odata.runtime.input.V4OdataRawDataReader;
import org.talend.components.odata.runtime.input.V4OdataSingleEntityDataReader;
import org.talend.components.odata.service.ODataService;
import org.talend.components.sap.service.SapOdataService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version
@Emitter(name = "ODataInput")
@Icon(value = Icon.IconType.CUSTOM, custom = "SAPODataInput")
@Documentation("Reads data from SAP OData services (V2 or V4) and emits Talend Records.")
@ReturnVariables.ReturnVariable(value = "@odata.count", availability = ReturnVariables.ReturnVariable.AVAILABILITY.AFTER, description = "Count", type = Integer.class)
public class SapOdataInput implements Serializable {

    /**
     * The same service instance is handed to the URI builder and to the V4 readers.
     */
    private final ODataService service;

    private final SapOdataInputConfig config;

    private final RecordBuilderFactory recordBuilderFactory;

    /**
     * Transient, because it is built in init; next and finish both need init to have run first.
     */
    private transient OdataDataReader reader;

    /**
     * Injected by the runtime and possibly absent, which is why finish checks it for null.
     */
    @RuntimeContext
    private RuntimeContextHolder context;

    public SapOdataInput(final ODataService service, @Option("configuration") final SapOdataInputConfig config,
            final RecordBuilderFactory recordBuilderFactory) {
        this.service = service;
        this.config = config;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @PostConstruct
    public void init() {
        ODataInputConfiguration configuration = convertConfig(config);
        ODataClient client = service.createClient(configuration.getDataset());
        boolean v2PagingApplicable = config.isV2PagingApplicable();
        // These values replace any skip and top that convertConfig copied from the user settings.
        // They are set before the URI is built from this configuration, and the same flag goes to
        // the V2 entity-set and raw readers.
        if (v2PagingApplicable) {
            // V2 paging: start at offset 0 and read pages of 1000 entries
            configuration.setUseSkip(true);
            configuration.setSkipValue(0);
            configuration.setUseTop(true);
            configuration.setTopValue(1000);
        }
        OdataUriBuilder uriBuilder = new OdataUriBuilder(service, client);
        // Any configuration that is not V4 is built with the V2 rules.
        URI absoluteUri = config.isV4() ? uriBuilder.buildV4(configuration) : uriBuilder.buildV2(configuration);
        Schema schema = null;
        // Only V2 record output needs an explicit schema, derived from the Edm metadata at the
        // datastore root URL. For V4 or raw output the schema stays null and is never used.
        if (config.isV2() && config.getReturnType() == ReturnType.RECORD) {
            Edm metadata = service.readEdm(client, configuration.getDataset().getDatastore().getRootUrl());
            schema = service.createSchemaForEntity(metadata, configuration);
        }
        reader = selectReader(schema, uriBuilder, client, configuration, v2PagingApplicable);
        // The reader is initialized with the URI only after it is chosen, because the choice of
        // reader depends on the flags checked above.
        reader.init(absoluteUri);
    }

    @Producer
    public org.talend.sdk.component.api.record.Record next() {
        // Returns whatever the reader produces; as with any component framework producer, a null
        // return ends the input.
        return reader.next();
    }

    @PreDestroy
    public void finish() {
        if (context != null) {
            // Stored under the same key that the @ReturnVariable annotation declares, so jobs can
            // read the count after the component finishes.
            context.set("@odata.count", reader.getCount());
        }
    }

    /**
     * Copies each query option field by field, and the dataset goes through
     * SapOdataService.convertDataset. A new option added to SapOdataInputConfig reaches the
     * readers only if it is also copied here.
     */
    ODataInputConfiguration convertConfig(final SapOdataInputConfig source) {
        ODataInputConfiguration target = new ODataInputConfiguration();
        target.setDataset(SapOdataService.convertDataset(source.getDataset()));
        target.setExpandString(source.getExpandString());
        target.setFilterString(source.getFilterString());
        target.setKeyValue(source.getKeyValue());
        target.setOrderByString(source.getOrderByString());
        target.setReturnType(source.getReturnType());
        target.setSchema(source.getSchema());
        target.setSearchValue(source.getSearchValue());
        target.setSelectString(source.getSelectString());
        target.setSkipValue(source.getSkipValue());
        target.setTopValue(source.getTopValue());
        target.setUseExpand(source.isUseExpand());
        target.setUseFilter(source.isUseFilter());
        target.setUseKey(source.isUseKey());
        target.setUseOrderBy(source.isUseOrderBy());
        target.setUseSearch(source.isUseSearch());
        target.setUseSelect(source.isUseSelect());
        target.setUseSkip(source.isUseSkip());
        target.setUseTop(source.isUseTop());
        return target;
    }

    /**
     * The choice uses the SAP config flags. For example, RECORD with no key on V2 gives
     * V2OdataEntitySetDataReader over the metadata schema, RECORD with a key gives a single-entity
     * reader, and any other return type gives a raw reader.
     */
    private OdataDataReader selectReader(Schema schema, OdataUriBuilder uriBuilder, ODataClient client,
                                         ODataInputConfiguration configuration, boolean v2PagingApplicable) {
        boolean isRecord = config.getReturnType() == ReturnType.RECORD;
        boolean isV4 = config.isV4();
        boolean useKey = config.isUseKey();
        if (isRecord && !useKey) {
            return isV4 ? new V4OdataEntitySetDataReader(service, recordBuilderFactory, client, configuration)
                    : new V2OdataEntitySetDataReader(new OdataRecordBuilder(recordBuilderFactory, schema), uriBuilder, client, configuration, v2PagingApplicable);
        } else if (isRecord) {
            return isV4 ? new V4OdataSingleEntityDataReader(service, recordBuilderFactory, client, configuration)
                    : new V2OdataSingleEntityDataReader(new OdataRecordBuilder(recordBuilderFactory, schema), client, configuration);
        } else {
            // Raw readers never receive the schema; only the V2 raw reader also takes the URI
            // builder and the paging flag.
            return isV4 ? new V4OdataRawDataReader(service, recordBuilderFactory, client, configuration)
                    : new V2OdataRawDataReader(recordBuilderFactory, uriBuilder, client, configuration, v2PagingApplicable);
        }
    }
}
