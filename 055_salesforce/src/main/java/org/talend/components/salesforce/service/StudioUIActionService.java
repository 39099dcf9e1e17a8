/*
 * Serves the design-time actions for the Salesforce connector: a connection health check, module
 * and field suggestions, schema discovery, a guessed SOQL query and a default endpoint.
 * Connection-based actions pull the connection config out of the datastore or dataset. They then
 * hand it to the parent class or to the inherited service field. Output and bulk-exec discovery
 * work differently: for the known MAIN and REJECT branches they build fixed result columns from
 * configuration flags, and for other branches they fall back to the dataset module's schema. Every
 * schema is built through the injected record builder factory.
 */
package org.talend.components.salesforce.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.salesforce.bulkexec.BulkExecConfig;
import org.talend.components.salesforce.commons.SFRuntimeHelper;
import org.talend.components.salesforce.configuration.OutputAction;
import org.talend.components.salesforce.configuration.SOQLConfig;
import org.talend.components.salesforce.configuration.SchemaInfo;
import org.talend.components.salesforce.dataset.SFDataset;
import org.talend.components.salesforce.datastore.AuthenticationType;
import org.talend.components.salesforce.datastore.SFConnectionConfig;
import org.talend.components.salesforce.datastore.SFDatastore;
import org.talend.components.salesforce.datastore.SFEndpointConfig;
import org.talend.components.salesforce.input.InputConfig;
import org.talend.components.salesforce.output.OutputConfig;
import org.talend.components.salesforce.outputbulkexec.OutputBulkExecConfig;
import org.talend.components.salesforce.soql.SoqlQueryBuilder;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;
import org.talend.sdk.component.api.service.update.Update;

/**
 * Action handlers bound by id, most of which unwrap configuration objects and delegate to the
 * UiActionService parent or its service field.
 */
@Slf4j
@Service
public class StudioUIActionService extends UiActionService {

    /**
     * The health_check id to be associated with the datastore used to check the connection to salesforce.
     * This allows the user to check if it can connect.
     */
    public static final String ACTION_HEALTH_CHECK = "ACTION_HEALTH_CHECK";

    /**
     * Used as the discover-schema id; its value equals the literal id used by discoverInputSchema.
     */
    public static final String DISCOVER_SCHEMA = "SFDataset";

    public static final String GUESS_QUERY = "GUESS_QUERY";

    public static final String GET_FIELDS_LIST = "GET_FIELDS_LIST";
    /**
     * Branch names are compared with equalsIgnoreCase, so "main" or "Reject" also match.
     */
    private static final String BRANCH_MAIN = "MAIN";
    private static final String BRANCH_REJECT = "REJECT";
    /**
     * Applied as the "field.size" property on every string result column added below.
     */
    private static final String DEFAULT_FIELD_SIZE = "255";

    /**
     * Injected by the framework; it is the only source of schema and entry builders in this class.
     */
    @Service
    private RecordBuilderFactory recordBuilderFactory;


    /**
     * The framework passes the whole datastore, but the parent check only needs its connection
     * config.
     */
    @HealthCheck(ACTION_HEALTH_CHECK)
    public HealthCheckStatus validateBasicConnection(@Option final SFDatastore datastore, final Messages i18n) {
        return super.validateBasicConnection(datastore.getConnectionConfig(), i18n);
    }

    /**
     * Reads the datastore from the "moduleDataSet" option.
     */
    @Suggestions(value = "loadSalesforceModules")
    public SuggestionValues loadSalesforceModules(@Option("moduleDataSet") final SFDatastore datastore) {
        return super.loadSalesforceModules(datastore.getConnectionConfig());
    }

    @DiscoverSchema(value = DISCOVER_SCHEMA)
    public Schema discoverSchema(@Option final SFDataset dataset) {
        // Schema comes from the module named in the dataset, using that dataset's own datastore
        // connection.
        return service.guessSchemaFromModule(dataset.getDatastore().getConnectionConfig(), dataset.getModuleName(),
                recordBuilderFactory);
    }

    /**
     * Picks the schema source from the manual-query flag: the SOQL text when it is set, otherwise
     * the dataset module.
     */
    @DiscoverSchemaExtended("SFDataset")
    public Schema discoverInputSchema(@Option("configuration") final InputConfig inputConfig) {
        // use soql
        if (inputConfig.isManualQuery()) {
            return service.guessSchemaFromSOQL(inputConfig.getDataset().getDatastore().getConnectionConfig(),
                    inputConfig.getQueryConfig().getQuery(), recordBuilderFactory);
        } else {
            // use module
            return service.guessSchemaFromModule(inputConfig.getDataset().getDatastore().getConnectionConfig(),
                    inputConfig.getDataset().getModuleName(), recordBuilderFactory);
        }
    }

    /**
     * Lombok's NonNull makes both arguments throw NullPointerException when null. Unknown branch
     * names get the module schema, or an empty record when no dataset or datastore is set.
     */
    @DiscoverSchemaExtended(value = "Output")
    public Schema discoverOutputSchema(@Option("configuration") @NonNull final OutputConfig configuration,
                                       @NonNull final String branch) {
        if (!BRANCH_MAIN.equalsIgnoreCase(branch) && !BRANCH_REJECT.equalsIgnoreCase(branch)) {
            SFDataset earlyDataset = configuration.getDataset();
            if (earlyDataset != null && earlyDataset.getDatastore() != null) {
                return service.guessSchemaFromModule(earlyDataset.getDatastore().getConnectionConfig(),
                        earlyDataset.getModuleName(), recordBuilderFactory);
            }
            // Empty record schema for an unknown branch whose dataset or datastore is null.
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD).build();
        }

        Schema.Builder schemaBuilder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);
        if (BRANCH_MAIN.equalsIgnoreCase(branch)) {
            // ids are only returned for single-record insert/upsert with retrieveInsertId enabled
            if (!configuration.isBatchMode() && configuration.isRetrieveInsertId() && (OutputAction.INSERT
                    .equals(configuration.getOutputAction()) || OutputAction.UPSERT.equals(configuration.getOutputAction()))) {
                // For example, non-batch INSERT with retrieveInsertId yields just salesforce_id,
                // while the UPSERT case below also adds a status column. UPDATE, DELETE or batch
                // mode leave MAIN with no columns.
                schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("salesforce_id")
                        .withType(Schema.Type.STRING).withNullable(false).withProp("field.size", DEFAULT_FIELD_SIZE)
                        .build());
                if (OutputAction.UPSERT.equals(configuration.getOutputAction())) {
                    schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("salesforce_upsert_status")
                            .withType(Schema.Type.STRING).withNullable(false)
                            .withProp("field.size", DEFAULT_FIELD_SIZE)
                            .build());
                }
            }
        } else if (BRANCH_REJECT.equalsIgnoreCase(branch)) {
            // the reject schema always has the same fixed error fields
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("errorCode").withType(Schema.Type.STRING)
                    .withNullable(false).withProp("field.size", DEFAULT_FIELD_SIZE).build());
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("errorFields")
                    .withType(Schema.Type.STRING).withNullable(false).withProp("field.size", DEFAULT_FIELD_SIZE)
                    .build());
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("errorMessage")
                    .withType(Schema.Type.STRING).withNullable(false).withProp("field.size", DEFAULT_FIELD_SIZE)
                    .build());
        }
        // A MAIN branch that fails the condition above returns an empty record schema.
        return schemaBuilder.build();
    }

    @DiscoverSchemaExtended("BulkExec")
    public Schema discoverBulkExecSchema(@Option("configuration") final BulkExecConfig configuration,
                                         final String branch) {

        // May be null; the lines below guard every use of it.
        final SFDataset dataset = configuration.getDataset();

        final boolean isMain = BRANCH_MAIN.equalsIgnoreCase(branch);
        final boolean isKnownBranch = isMain || BRANCH_REJECT.equalsIgnoreCase(branch);
        // Any branch other than MAIN or REJECT uses the module schema when a dataset and datastore
        // exist, otherwise an empty record.
        if (!isKnownBranch && (dataset == null || dataset.getDatastore() == null)) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD).build();
        } else if (!isKnownBranch) {
            // Use dataset discover schema for custom branches.
            return service.guessSchemaFromModule(dataset.getDatastore().getConnectionConfig(), dataset.getModuleName(),
                    recordBuilderFactory);

        }

        // Known branches only get the extra result fields.
        Schema.Builder schemaBuilder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);

        // Dataset labels feed the upsert-column decision; null labels are dropped, and a missing
        // dataset or schema gives an empty set.
        List<SchemaInfo> datasetSchema = dataset != null ? dataset.getSchema() : null;
        Set<String> existingFieldNames =
                datasetSchema == null ? Collections.emptySet()
                        : datasetSchema.stream()
                        .map(SchemaInfo::getLabel)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

        String upsertKeyCol = configuration.getUpsertKeyColumn();
        // UpsertColumnValue is added only for UPSERT with outputUpsertKey set, when the key column
        // is null or not already a dataset label. Example: key "ExtId" with labels {Name, ExtId}
        // adds nothing, but labels {Name} add the column.
        boolean needsUpsertColumn = OutputAction.UPSERT.equals(configuration.getOutputAction())
                && configuration.isOutputUpsertKey()
                && (upsertKeyCol == null || !existingFieldNames.contains(upsertKeyCol));
        if (needsUpsertColumn) {
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("UpsertColumnValue")
                    .withType(Schema.Type.STRING).withNullable(false).withProp("field.size", DEFAULT_FIELD_SIZE)
                    .build());
        }
        // UpsertColumnValue, when present, comes first. MAIN then gets salesforce_id and
        // salesforce_created, and REJECT gets a single error column.
        if (isMain) {
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("salesforce_id").withType(Schema.Type.STRING)
                    .withNullable(false).withProp("field.size", DEFAULT_FIELD_SIZE).build());
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("salesforce_created")
                    .withType(Schema.Type.STRING).withNullable(false).withProp("field.size", DEFAULT_FIELD_SIZE)
                    .build());
        } else {
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName("error").withType(Schema.Type.STRING)
                    .withNullable(false).withProp("field.size", DEFAULT_FIELD_SIZE).build());
        }
        return schemaBuilder.build();
    }

    @DiscoverSchemaExtended("OutputBulkExec")
    public Schema discoverOutputBulkExecSchema(@Option("configuration") final OutputBulkExecConfig configuration,
                                               final String branch) {
        // Without a bulk-exec part there is nothing to derive, so an empty record schema is
        // returned.
        if (configuration.getBulkExecConfig() == null) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD).build();
        }
        // Reuses the bulk-exec rules, so the branch handling is identical for both components.
        return this.discoverBulkExecSchema(configuration.getBulkExecConfig(), branch);
    }

    /**
     * Returns a single non-nullable DATETIME column whose pattern and size of 20 describe the
     * timestamp text format.
     */
    @DiscoverSchema(value = "GetServerTimestampSchema")
    public Schema discoverGetServerTimestampSchema(@Option final SFDataset dataset) {
        // Server timestamp is a datetime field that looks like 'yyyy-MM-dd'T'HH:mm:ss'.000Z'
        return recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD).withEntry(recordBuilderFactory.newEntryBuilder()
                .withName("ServerTimeStamp").withType(Schema.Type.DATETIME).withNullable(false)
                .withProp("field.pattern", "yyyy-MM-dd'T'HH:mm:ss'.000Z'").withProp("field.size", "20")
                .build()).build();

    }

    @Update(value = GUESS_QUERY)
    public SOQLConfig guessQuery(SOQLConfig soqlConfig, @Option final SFDataset dataset) {
        // Builds the query from the dataset's field name list and module name.
        SoqlQueryBuilder soqlBuilder = new SoqlQueryBuilder(SFRuntimeHelper.getFieldNameList(dataset.getSchema()),
                dataset.getModuleName());
        String soql = soqlBuilder.buildSoqlQuery();
        // Writes into the supplied config and returns that same instance, so its other settings
        // are kept.
        soqlConfig.setQuery(soql);
        return soqlConfig;
    }

    /**
     * Keeps an existing endpoint config, or creates one when absent, and always overwrites its
     * endpoint.
     */
    @Update(value = "ACTION_DEFAULT_URL")
    public SFEndpointConfig setDefaultURLValues(final SFConnectionConfig connectionConfig) {
        SFEndpointConfig endpointConfig = connectionConfig.getEndpointConfig();
        if (endpointConfig == null) {
            endpointConfig = new SFEndpointConfig();
        }
        // Check connection type:Basic or OAuth
        if (AuthenticationType.Basic.equals(connectionConfig.getAuthType())) {
            endpointConfig.setEndpoint("https://login.salesforce.com/services/Soap/u/64.0");
        } else {
            endpointConfig.setEndpoint("https://login.salesforce.com/services/oauth2");
        }
        return endpointConfig;
    }

    @Suggestions(value = GET_FIELDS_LIST)
    public SuggestionValues getFieldsList(final List<SchemaInfo> schemaInfos) {

        // One suggestion per schema entry, with the label serving as both value and display text;
        // duplicate labels are kept.
        List<SuggestionValues.Item> items = new ArrayList<SuggestionValues.Item>();

        for (SchemaInfo field : schemaInfos) {
            items.add(new SuggestionValues.Item(field.getLabel(), field.getLabel()));
        }

        // The true flag marks the values as cacheable.
        return new SuggestionValues(true, items);
    }

}
