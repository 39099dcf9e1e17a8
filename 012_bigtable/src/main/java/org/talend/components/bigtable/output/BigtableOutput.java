package org.talend.components.bigtable.output;

import com.google.cloud.bigtable.admin.v2.BigtableTableAdminClient;
import com.google.cloud.bigtable.admin.v2.models.ColumnFamily;
import com.google.cloud.bigtable.data.v2.BigtableDataClient;
import com.google.cloud.bigtable.data.v2.models.BulkMutation;
import com.google.cloud.bigtable.data.v2.models.Mutation;

import java.io.Serializable;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReaderFactory;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.talend.components.bigtable.common.BigTableConnectionWrapper;
import org.talend.components.bigtable.common.SchemaInfo;
import org.talend.components.bigtable.migration.BigTableRuntimeDatasetMigration;
import org.talend.components.bigtable.service.BigtableService;
import org.talend.components.bigtable.service.I18nMessages;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.BeforeGroup;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.connection.Connection;

/**
 * Component for writing data to Bigtable.
 * The component expects as input a record with a specific schema which specifies the column families and columns.
 * This means that the rowkey is a field in the input record and also column familly names are record fields.
 * Each filed corresponds to a column family and its content is a JSON object where keys represent the
 * column qualifier and value the cell value. Example:
 *
 * cf1 field contains {"k1":"v1","k2":"v2"}
 *
 * cf1:k1 = v1
 * cf1:k2 = v2
 */
@Version(value = 2, migrationHandler = BigTableRuntimeDatasetMigration.class)
@Icon(value = Icon.IconType.CUSTOM, custom = "google-bigtable-output")
@Processor(name = "Output")
@Documentation("Bigtable output component.")
public class BigtableOutput implements Serializable {

    /**
     * The same instance is returned for every record in DELETE mode. The row key passed next to it
     * in the bulk mutation is what selects the row to delete.
     */
    private static final Mutation DELETE_MUTATION = Mutation.create().deleteRow();

    private final BigtableOutputConfiguration configuration;

    private final BigtableService service;

    private final I18nMessages i18nMessage;

    private final JsonReaderFactory jsonReaderFactory;

    /**
     * Set by the framework when a reference connection is configured; otherwise init creates the
     * wrapper.
     */
    @Connection
    private transient BigTableConnectionWrapper connectionWrapper;

    private transient Function<Record, Mutation> bulkOutput;

    private transient BulkMutation bulkMutation;

    private transient List<String> familyNamesList;

    /**
     * Constructor.
     *
     * @param configuration contains the dataset and action on data
     * @param service Bigtable service
     */
    public BigtableOutput(@Option("configuration") final BigtableOutputConfiguration configuration,
            final BigtableService service, JsonReaderFactory jsonReaderFactory, final I18nMessages i18nMessage) {
        this.configuration = configuration;
        this.service = service;
        this.i18nMessage = i18nMessage;
        this.jsonReaderFactory = jsonReaderFactory;
    }

    /**
     * Initializes the clients needed to communicate with Bigtable.
     */
    @PostConstruct
    public void init() {
        try {
            // A reference connection is closed by the service's close hook. So clients are only
            // created here, and closed in release, when no reference connection is in use.
            if (connectionWrapper == null || !connectionWrapper.isRefConnectionUsed()) {
                BigtableDataClient dataClient = service.getDataClient(configuration.getDataset().getDatastore());
                BigtableTableAdminClient adminClient =
                        service.getTableAdminClient(configuration.getDataset().getDatastore());
                connectionWrapper = new BigTableConnectionWrapper(dataClient, adminClient);
            }
            // With no configured schema the column families are read from the live table.
            // Otherwise every label except "rowkey" is treated as a family, since the row key is
            // never written as a cell.
            if (configuration.getDataset().getSchema().isEmpty()) {
                familyNamesList =
                        connectionWrapper.getAdminConnection().getTable(configuration.getDataset().getTableName())
                                .getColumnFamilies().stream().map(ColumnFamily::getId).collect(Collectors.toList());
            } else {
                familyNamesList = configuration.getDataset().getSchema().stream().map(SchemaInfo::getLabel)
                        .filter(column -> !column.equals("rowkey"))
                        .collect(Collectors.toList());
            }
            // The action is fixed for the component instance, so the mutation builder is chosen
            // once here rather than for each record.
            bulkOutput = configuration.getActionOnData() == BigtableOutputConfiguration.ActionOnData.DELETE
                    ? this::createDeleteMutation : this::createInsertMutation;
        } catch (Exception e) {
            // Any failure, such as client creation or a missing table, surfaces as an output
            // initialization error.
            throw new ComponentException(i18nMessage.couldNotInitOutput(e.getMessage()), e);
        }
    }

    /**
     * Initializes a new BulkMutation object for the processing group.
     */
    @BeforeGroup
    public void beforeGroup() {
        // A new bulk mutation is started for each group so that afterGroup sends only that group's
        // rows.
        bulkMutation = BulkMutation.create(configuration.getDataset().getTableName());
    }

    /**
     * This function will receive a Record as incoming data. This data will be converted
     * and added to the bulk mutation objects.
     *
     * @param inputRecord the record wich contains the row key and the map which corresponds column family name and
     *        content.
     */
    @ElementListener
    public void onNext(@Input final Record inputRecord) {
        // Every record must carry a "rowkey" field; its value is the Bigtable row key for both
        // insert and delete.
        bulkMutation.add(inputRecord.getString("rowkey"), bulkOutput.apply(inputRecord));
    }

    private Mutation createDeleteMutation(Record record) {
        return DELETE_MUTATION;
    }

    /**
     * Creates a Mutation object from the record.
     *
     * @param record the record containing the data.
     * @return the mutation object which will be added to the BulkMutation.
     */
    public Mutation createInsertMutation(Record record) {
        Mutation mutation = Mutation.create();

        // Families whose field is null or empty add no cells. A record whose families are all
        // empty yields a mutation with no cells.
        familyNamesList.stream().forEach(familyName -> {
            String value = record.getString(familyName);
            if (value == null || value.isEmpty()) {
                return;
            }
            parseJsonObjectSubRecordEntry(value).entrySet().forEach(jsonEntry -> {
                // Arrays are rejected because a qualifier takes exactly one value per write.
                if (JsonValue.ValueType.ARRAY == jsonEntry.getValue().getValueType()) {
                    throw new ComponentException(i18nMessage.errorMultipleMutationsPerCell());
                }
                // The cell's family is the schema entry's raw name when one is set, otherwise the
                // field name itself.
                mutation.setCell(getDbName(record.getSchema(), familyName), jsonEntry.getKey(), parseJsonEntry(jsonEntry));
            });
        });
        return mutation;
    }

    /**
     * Returns the raw name of the first schema entry with this name that has one, else the name
     * unchanged.
     */
    private String getDbName(Schema schema, String name) {
        return schema.getEntries().stream()
                .filter(entry -> entry.getName().equals(name) && Objects.nonNull(entry.getRawName()))
                .map(Schema.Entry::getRawName)
                .findFirst()
                .orElse(name);
    }

    /**
     * JSON strings are written without quotes; any other value is written as its JSON text. For
     * example {"a":"x","b":5,"c":true} gives cells x, 5 and true.
     */
    private String parseJsonEntry(Map.Entry<String, JsonValue> jsonEntry) {
        return Optional.of(jsonEntry.getValue()).filter(JsonString.class::isInstance)
                .map(JsonString.class::cast)
                .map(JsonString::getString).orElse(jsonEntry.getValue().toString());
    }

    /**
     * The field must hold a JSON object. A parser failure is rethrown as a component error
     * carrying the parser's message.
     */
    private JsonObject parseJsonObjectSubRecordEntry(String value) {
        try {
            return jsonReaderFactory.createReader(new StringReader(value)).readObject();
        } catch (JsonException je) {
            throw new ComponentException(i18nMessage.errorParsingJsonSubRecord(je.getMessage()), je);
        }

    }

    /**
     * After grouping rows, sends geathered data toward Bigtable.
     */
    @AfterGroup
    public void afterGroup() {
        // Sends every entry collected since beforeGroup in one call.
        connectionWrapper.getDataConnection().bulkMutateRows(bulkMutation);
        bulkMutation = null;
    }

    /**
     * Cleans all resources after component finished its work.
     */
    @PreDestroy
    public void release() throws Exception {
        // Only clients this instance created are flushed and closed here.
        if (connectionWrapper != null && !connectionWrapper.isRefConnectionUsed()) {
            // Pending entries are sent before the clients are closed.
            if (bulkMutation != null && bulkMutation.getEntryCount() != 0) {
                connectionWrapper.getDataConnection().bulkMutateRows(bulkMutation);
            }
            connectionWrapper.getDataConnection().close();
            connectionWrapper.getAdminConnection().close();
        }
    }
}
