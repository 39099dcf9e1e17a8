/*
 * Reads rows from one Bigtable table and emits each as a record whose fields are the row key plus
 * one JSON string per column family. init reuses a reference connection when one is flagged and
 * otherwise builds its own clients. It then builds the schema and starts the row stream, so it
 * must run before next. next converts rows one at a time until the stream ends, and cleanUp closes
 * the clients only when this source created them.
 */
package org.talend.components.bigtable.source;

import com.google.cloud.bigtable.admin.v2.BigtableTableAdminClient;
import com.google.cloud.bigtable.admin.v2.models.ColumnFamily;
import com.google.cloud.bigtable.data.v2.BigtableDataClient;
import com.google.cloud.bigtable.data.v2.models.Filters;
import com.google.cloud.bigtable.data.v2.models.Query;
import com.google.cloud.bigtable.data.v2.models.Row;
import com.google.cloud.bigtable.data.v2.models.RowCell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.bigtable.common.BigTableConnectionWrapper;
import org.talend.components.bigtable.common.SchemaInfo;
import org.talend.components.bigtable.service.BigtableService;
import org.talend.components.bigtable.service.I18nMessages;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Documentation("This is a producer for read rows.")
public class BigtableSource implements Serializable {

    private final BigtableInputConfiguration configuration;

    private final BigtableService service;

    private final RecordBuilderFactory recordBuilderFactory;

    private final JsonBuilderFactory jsonBuilderFactory;

    private final I18nMessages i18nMessage;

    /**
     * Built in init from the streaming readRows call; because it is transient, a deserialized
     * source needs init again before next.
     */
    private transient Iterator<Row> iterator;

    private transient BigTableConnectionWrapper connectionWrapper;

    private transient Schema schema;

    /**
     * Fixed at construction from cellsPerColumn: 1 gives false and the flat JSON form, while 3
     * gives true and lists for repeated qualifiers.
     */
    private final boolean enableMultipleCellsPerColumn;

    public BigtableSource(
            final BigtableInputConfiguration configuration,
            final BigtableService bigtableService,
            final RecordBuilderFactory recordBuilderFactory,
            JsonBuilderFactory jsonBuilderFactory,
            BigTableConnectionWrapper connectionObject,
            I18nMessages i18nMessage
    ) {
        this.configuration = configuration;
        this.enableMultipleCellsPerColumn = configuration.getCellsPerColumn() != 1;
        this.service = bigtableService;
        this.recordBuilderFactory = recordBuilderFactory;
        this.jsonBuilderFactory = jsonBuilderFactory;
        this.i18nMessage = i18nMessage;
        this.connectionWrapper = connectionObject;
    }

    @PostConstruct
    public void init() {
        try {
            // A wrapper that is missing or not flagged as a reference connection is replaced by
            // clients this source owns; cleanUp uses the same flag to decide who closes them.
            if (connectionWrapper == null || !connectionWrapper.isRefConnectionUsed()) {
                final BigtableDataClient dataClient = service
                        .getDataClient(configuration.getDataset().getDatastore());

                final BigtableTableAdminClient adminClient = service
                        .getTableAdminClient(configuration.getDataset().getDatastore());

                connectionWrapper = new BigTableConnectionWrapper(dataClient, adminClient);
            }
            // The schema is built first because createSchema may itself ask the admin client for
            // column families.
            schema = createSchema();
            iterator = connectionWrapper.getDataConnection().readRows(createQuery()).iterator();
        } catch (Exception e) {
            // Failures while creating clients, reading the table definition or starting the read
            // are all reported as failedToRetrieveRecord, with the cause kept.
            throw new ComponentException(i18nMessage.failedToRetrieveRecord(e.getMessage()), e);
        }
    }

    /**
     * The cells-per-column limit is set first, then the filter type receives the parameters from
     * getFilterParametrs; with NONE that list is empty.
     */
    private Query createQuery() {
        final Query query = Query
                .create(configuration.getDataset().getTableName())
                .filter(Filters.FILTERS.limit().cellsPerColumn(configuration.getCellsPerColumn()));
        this.configuration.getFilterType().applyQueryFilters(query, configuration.getFilterParametrs());
        return query;
    }

    @Producer
    public Record next() {
        final Row row;
        // Returning null tells the framework the input is exhausted; a null row from the iterator
        // also ends the stream.
        if (iterator.hasNext() && (row = iterator.next()) != null) {
            return convertRowToRecord(row);
        } else {
            return null;
        }
    }

    private Schema createSchema() {
        // Column names come from the dataset's configured schema labels when any are set,
        // otherwise from the table's live column families via the admin client.
        List<String> familyNames = configuration.getDataset().getSchema().isEmpty() ?
                connectionWrapper
                        .getAdminConnection()
                        .getTable(configuration.getDataset().getTableName())
                        .getColumnFamilies()
                        .stream()
                        .map(ColumnFamily::getId)
                        .collect(Collectors.toList())
                : configuration.getDataset().getSchema().stream().map(SchemaInfo::getLabel).collect(Collectors.toList());
        final Schema.Builder builder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);
        // always add rowkey to schema
        if (!familyNames.contains("rowkey")) {
            builder.withEntry(createStringEntry("rowkey"));
        }
        familyNames
                .stream()
                .map(this::createStringEntry)
                .forEach(builder::withEntry);

        return builder.build();
    }

    private Schema.Entry createStringEntry(String name) {
        return recordBuilderFactory
                .newEntryBuilder()
                .withName(name)
                .withNullable(true)
                .withType(Schema.Type.STRING).build();
    }

    private Record convertRowToRecord(Row row) {
        final Record.Builder builder = recordBuilderFactory.newRecordBuilder(schema);
        schema.getEntries().forEach(entry -> {
            // Entries are matched to column families by name. rowkey normally matches no family,
            // so it gets null here and receives the key after the loop.
            final List<RowCell> cells = row.getCells(entry.getName());
            //when column not found return null
            if (cells == null || cells.isEmpty()) {
                builder.withString(entry, null);
                return;
            }
            final JsonObjectBuilder jsonBuilder = jsonBuilderFactory.createObjectBuilder();
            if (enableMultipleCellsPerColumn) {
                processMultipleColumnsInRow(cells, row, jsonBuilder);
            } else {
                processSingleColumnInRow(cells, row, jsonBuilder);
            }
            // The whole family becomes one JSON object text keyed by qualifier. For example,
            // family cf holding name=Ann and age=30 gives {"name":"Ann","age":"30"}, with every
            // value written as a string.
            builder.withString(entry, jsonBuilder.build().toString());
        });
        //always add rowkey
        builder.withString("rowkey", row.getKey().toStringUtf8());
        final Record record = builder.build();
        return record;
    }

    /**
     * Each cell becomes a qualifier-to-value pair; with the default limit of one cell per column,
     * each qualifier appears once.
     */
    private void processSingleColumnInRow(List<RowCell> cells, Row row, JsonObjectBuilder jsonBuilder) {
        cells.forEach(rowCell -> jsonBuilder
                .add(
                        rowCell.getQualifier().toStringUtf8(),
                        rowCell.getValue().toStringUtf8()));
    }

    /**
     * Groups values by qualifier in cell order, then writes a single value as a plain string and
     * several as a JSON array. With cellsPerColumn 2 and cells name=Ann, name=Anna, it gives
     * {"name":["Ann","Anna"]}. HashMap iteration decides the key order, so that order is not
     * fixed.
     */
    private void processMultipleColumnsInRow(List<RowCell> cells, Row row, JsonObjectBuilder jsonBuilder) {
        final Map<String, List<String>> mapping = new HashMap<>();
        cells.forEach(
                rowCell -> mapping
                        .computeIfAbsent(rowCell.getQualifier().toStringUtf8(), v -> new ArrayList<>())
                        .add(rowCell.getValue().toStringUtf8()));
        mapping
                .entrySet()
                .forEach(element -> {
                    if (element.getValue().size() == 0) {
                        log.debug("Empty values are skipped.");
                        return;
                    }
                    if (element.getValue().size() == 1) {
                        jsonBuilder.add(element.getKey(), element.getValue().get(0));
                        return;
                    }
                    final JsonArrayBuilder jsonArrayBuilder = jsonBuilderFactory.createArrayBuilder();
                    element.getValue().forEach(jsonArrayBuilder::add);
                    jsonBuilder.add(element.getKey(), jsonArrayBuilder.build());
                });
    }

    /**
     * Only clients created in init are closed here; a reference connection is left open for
     * BigtableService.closeConnection.
     */
    @PreDestroy
    public void cleanUp() {
        if (connectionWrapper != null && !connectionWrapper.isRefConnectionUsed()) {
            connectionWrapper.getDataConnection().close();
            connectionWrapper.getAdminConnection().close();
        }
    }
}
