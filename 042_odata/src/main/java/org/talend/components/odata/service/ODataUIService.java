/*
 * Supplies the component UI with OData-driven suggestions and schema discovery. Entity-set names
 * and typed input schemas come from the service's metadata, fetched through the injected
 * ODataService. Raw reads get a fixed one-column schema that needs no metadata call. The raw body
 * format list is a constant pair of content types.
 */
package org.talend.components.odata.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmNamed;
import org.apache.olingo.commons.api.format.ContentType;
import org.talend.components.http.service.UIService;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.runtime.input.ODataInputConfiguration;
import org.talend.components.odata.runtime.input.ReturnType;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.SuggestionValues.Item;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Service
public class ODataUIService extends UIService {

    @Service
    public ODataService oDataService;

    public static final String ODATA_DATASET_NAME = "Odata_dataset";

    public static final String ENTITY_NAME_SUGGESTIONS = "Entity_name_suggest";

    public static final String RAW_BODY_FORMAT_LIST = "Raw_body_format_list";

    /**
     * Holds the same value as ODATA_DATASET_NAME, so schema discovery is registered under the
     * dataset's name.
     */
    public static final String DISCOVER_INPUT_SCHEMA = "Odata_dataset";

    public static final String ODATA_COUNT_AFTER_VARIABLE = "@odata.count";

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    @Suggestions(ENTITY_NAME_SUGGESTIONS)
    public SuggestionValues getEntityNames(final OdataDatastore datastore) {
        // Each call asks ODataService for the entity data model of the given datastore before any
        // names can be offered.
        Edm edm = oDataService.readEdm(datastore);
        // Offers the entity sets of the model's entity container, using each set name as both the
        // item id and its label.
        List<Item> items =
                edm.getEntityContainer().getEntitySets().stream().map(EdmNamed::getName).map(name -> new Item(name, name))
                        .collect(Collectors.toList());
        return new SuggestionValues(true, items);
    }

    @DiscoverSchemaExtended(DISCOVER_INPUT_SCHEMA)
    public Schema discoverInputSchema(@Option("configuration") final ODataInputConfiguration inputConfiguration) {
        // Raw mode returns the whole response as text, so the schema is a single string field
        // named body, whatever the entity.
        if (inputConfiguration.getReturnType() == ReturnType.RAW) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD).withEntry(recordBuilderFactory
                    .newEntryBuilder().withName("body").withType(Schema.Type.STRING).build()).build();
        } else {
            // Typed mode builds a client from the dataset's datastore and derives the record
            // schema from the configured entity's metadata.
            ODataClient client = oDataService.createClient(inputConfiguration.getDataset().getDatastore());
            return oDataService.createSchemaForEntity(client, inputConfiguration);
        }
    }

    @Suggestions(RAW_BODY_FORMAT_LIST)
    public SuggestionValues supportedFormatList() {
        // Lists JSON before XML, each item using the same content-type string as id and label.
        List<Item> supportedFormats = new ArrayList<>();
        supportedFormats.add(
                new Item(ContentType.APPLICATION_JSON.toContentTypeString(), ContentType.APPLICATION_JSON.toContentTypeString()));
        supportedFormats.add(
                new Item(ContentType.APPLICATION_XML.toContentTypeString(), ContentType.APPLICATION_XML.toContentTypeString()));
        return new SuggestionValues(true, supportedFormats);
    }
}
