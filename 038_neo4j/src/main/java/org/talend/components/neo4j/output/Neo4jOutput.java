/*
 * Writes incoming records to Neo4j by turning each record into a map of query parameters and
 * passing it to a data writer. At init the parameter names are parsed from the dataset query, and
 * a column-to-parameter map is built from the configured mappings. Either a list writer or a batch
 * writer is then chosen, together with a matching name resolver. In each group the writer opens a
 * transaction first, gets one parameter map per record in onNext, and commits in afterGroup.
 * release closes the writer, and closes the driver only when it was opened here rather than
 * injected.
 */
package org.talend.components.neo4j.output;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.neo4j.driver.Driver;
import org.talend.components.neo4j.output.writer.Neo4jBatchDataWriter;
import org.talend.components.neo4j.output.writer.Neo4jDataWriter;
import org.talend.components.neo4j.output.writer.Neo4jListDataWriter;
import org.talend.components.neo4j.service.I18n;
import org.talend.components.neo4j.service.Neo4jService;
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
import org.talend.sdk.component.api.record.Schema.Type;
import org.talend.sdk.component.api.service.connection.Connection;

@Slf4j
@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "neo4j-output")
@Processor(name = "Output")
@Documentation("Writes nodes and relationships to a Neo4j graph database.")
public class Neo4jOutput implements Serializable {

    private final I18n i18n;
    private final Neo4jOutputConfiguration configuration;
    private final Neo4jService service;

    /**
     * Column name to parameter name. It holds the configured mappings plus an identity entry for
     * each query parameter that no mapping targets.
     */
    private transient Map<String, String> columnsMapping;
    /**
     * Parameter names parsed from the query. In list mode the data list name is removed before the
     * set is given to the writer.
     */
    private transient Set<String> parameterNames;

    private transient Neo4jDataWriter dataWriter;

    /**
     * Chooses the parameter name for a record column. It is set in init to match the writer mode.
     */
    private transient ParameterNamesResolver parameterNamesResolver;

    /**
     * The driver in use: the injected connection when present, otherwise one opened from the
     * dataset connection.
     */
    private transient Driver driver;

    /**
     * Optional connection. If not passed then connection specified in configuration used.
     */
    @Connection
    private transient Driver conn;

    public Neo4jOutput(@Option("configuration") final Neo4jOutputConfiguration configuration, final Neo4jService service,
                       final I18n i18n) {
        this.configuration = configuration;
        this.service = service;
        this.i18n = i18n;
    }

    @PostConstruct
    public void init() {
        log.debug(i18n.startedOutputInitialization());
        try {
            // This must run before the writer is built, because the writer receives parameterNames
            // and the resolvers read columnsMapping.
            this.initParameterNames();

            driver = getConnection();

            if (configuration.isSendDataAsList()) {
                this.parameterNames.remove(configuration.getDataListName());
                this.dataWriter = new Neo4jListDataWriter(service, i18n, configuration, this.parameterNames, driver);
                // List mode keeps every column: an unmapped column is sent under its own name.
                // With mapping {fullName->name}, column "age" becomes parameter "age".
                this.parameterNamesResolver = (map, columnName) -> map.getOrDefault(columnName, columnName);
            } else {
                this.dataWriter = new Neo4jBatchDataWriter(service, i18n, configuration, this.parameterNames, driver);
                // Batch mode returns null for any column missing from columnsMapping, and setValue
                // then skips it. Only columns that map to a query parameter, or that match one by
                // name, are sent.
                this.parameterNamesResolver = Map::get;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure in setup, including a duplicate-key error from the mapping collector, is
            // rethrown as a ComponentException with a localized message.
            throw new ComponentException(i18n.couldNotInitOutput(e.getMessage()), e);
        }
        log.debug(i18n.outputComponentInitialized());
    }

    private Driver getConnection() {
        // An injected connection takes priority over the one described in the configuration.
        if (conn != null) {
            return conn;
        }
        return service.getDriver(configuration.getDataset().getConnection());
    }

    private void initParameterNames() {
        //Determine all parameter names to be used
        //Column names from input can be mapped to parameter names
        this.parameterNames = service.parseQueryParameters(configuration.getDataset().getQuery());

        //Map mappingList to map column name => parameter name
        List<Neo4jParameterMapping> mappingList = configuration.getParametersMapping();
        if (mappingList == null) {
            mappingList = Collections.emptyList();
        }
        // Collectors.toMap throws IllegalStateException when two mappings share a column name, so
        // each column may be mapped only once.
        this.columnsMapping = mappingList.stream()
                .collect(Collectors.toMap(Neo4jParameterMapping::getColumnName, Neo4jParameterMapping::getParameterName));

        //Add mapping for all parameters which with same column and parameter names
        Set<String> mappedParameters = new HashSet<>(this.columnsMapping.values());
        // Example: query parameters {name, age} with mapping {fullName->name} give
        // {fullName->name, age->age}. "name" gets no identity entry because a mapping already
        // targets it.
        this.parameterNames.stream()
                .filter(n -> !mappedParameters.contains(n))
                .forEach(n -> columnsMapping.put(n, n));
    }

    @BeforeGroup
    public void beforeGroup() {
        // Opens one transaction per group; afterGroup commits it.
        this.dataWriter.openTransaction();
    }

    /**
     * Main method. Populate map with data from single input record and pass it to the data writer.
     *
     * @param defaultInput object stored in input record
     */
    @ElementListener
    public void onNext(@Input final Record defaultInput) {
        // Each record gets a new map, so no values carry over from earlier records.
        Map<String, Object> parameters = new HashMap<>();
        defaultInput.getSchema().getEntries()
                .forEach(e -> setValue(defaultInput, e, this.parameterNamesResolver.resolve(this.columnsMapping, e.getName()), parameters));
        this.dataWriter.addData(parameters);
    }

    @AfterGroup
    public void afterGroup() {
        this.dataWriter.commitData();
    }

    @PreDestroy
    public void release() {
        log.debug(i18n.releasingOutput());

        this.dataWriter.close();

        // Only a driver created by getConnection is closed; an injected connection is left to
        // whoever supplied it.
        if (conn == null && driver != null) {
            driver.close();
        }
    }

    /**
     * Transform TCK Record value to be acceptable to set to map for parameter use.
     *
     * @param record        Tck source record
     * @param entry         Record schema entry to get value from
     * @param parameterName Parameter name to populate
     * @param parameters    Map of value to populate
     */
    private void setValue(Record record, Schema.Entry entry, String parameterName, Map<String, Object> parameters) {
        // A null name means the column is not sent, which is how batch mode drops unmapped
        // columns.
        if (parameterName == null) return;
        Type type = entry.getType();
        switch (type) {
            // DECIMAL values are read and sent as strings.
            case DECIMAL:
            case STRING:
                // Each case puts a value only if one is present, so a null field leaves the key
                // absent rather than mapping it to null.
                record.getOptionalString(entry.getName()).ifPresent(i -> parameters.put(parameterName, i));
                break;
            case LONG:
                record.getOptionalLong(entry.getName()).ifPresent(i -> parameters.put(parameterName, i));
                break;
            case FLOAT:
                record.getOptionalFloat(entry.getName()).ifPresent(i -> parameters.put(parameterName, i));
                break;
            case DOUBLE:
                record.getOptionalDouble(entry.getName()).ifPresent(i -> parameters.put(parameterName, i));
                break;
            case INT:
                record.getOptionalInt(entry.getName()).ifPresent(i -> parameters.put(parameterName, i));
                break;
            case BOOLEAN:
                record.getOptionalBoolean(entry.getName()).ifPresent(i -> parameters.put(parameterName, i));
                break;
            case BYTES:
                record.getOptionalBytes(entry.getName()).ifPresent(i -> parameters.put(parameterName, i));
                break;
            case DATETIME:
                record.getOptionalDateTime(entry.getName()).ifPresent(i -> parameters.put(parameterName, i));
                break;
            case ARRAY:
                // The element class comes from the element schema, and getArray then converts the
                // elements to parameter-ready values.
                final Schema elementSchema = entry.getElementSchema();
                Class<?> cls = getClassForArray(elementSchema);
                record.getOptionalArray(cls, entry.getName()).ifPresent(i -> parameters.put(parameterName, getArray(i, elementSchema)));
                break;
            case RECORD:
                // Nested records are rejected as top-level values; they are accepted only as array
                // elements, through getArray.
                throw new IllegalArgumentException(i18n.complexPropertiesNotSupported());
            default:
                throw new IllegalArgumentException(i18n.typeNotSupported(type.toString()));
        }
    }

    private Class<?> getClassForArray(final Schema elementSchema) {
        // With no element schema the array is read as Object elements, and getArray checks each
        // one with convertObject.
        if (elementSchema == null) {
            return Object.class;
        }
        switch (elementSchema.getType()) {
            case DECIMAL:
            case STRING:
                return String.class;
            case LONG:
                return Long.class;
            case FLOAT:
                return Float.class;
            case DOUBLE:
                return Double.class;
            case INT:
                return Integer.class;
            case BOOLEAN:
                return Boolean.class;
            case DATETIME:
                return ZonedDateTime.class;
            case RECORD:
                return Record.class;
            case ARRAY:
            case BYTES:
            default:
                // Arrays of arrays and arrays of bytes are rejected before any value is read.
                throw new IllegalArgumentException(i18n.typeNotSupported(elementSchema.getType().toString()));
        }
    }

    private Collection<?> getArray(final Collection<?> objectsArray, final Schema schema) {
        // Without an element schema, each element is converted or rejected one by one.
        if (schema == null) {
            return objectsArray.stream()
                    .map(this::convertObject)
                    .collect(Collectors.toList());
        } else {
            switch (schema.getType()) {
                case DECIMAL:
                case STRING:
                case LONG:
                case FLOAT:
                case INT:
                case BOOLEAN:
                case DOUBLE:
                // Primitive and string element arrays are returned unchanged; default shares this
                // branch.
                default:
                    return objectsArray;
                case DATETIME:
                    // Date elements are turned into ZonedDateTime, and ZonedDateTime elements pass
                    // through unchanged.
                    return objectsArray.stream()
                            .map(this::convertObject)
                            .collect(Collectors.toList());
                // Each record becomes a map keyed by its own entry names, with no column mapping
                // applied. A record nested inside it makes setValue throw.
                case RECORD:
                    //Put Record into map the same way as single record
                    List<Object> records = new ArrayList<>();
                    objectsArray.stream()
                            .map(Record.class::cast)
                            .forEach(defaultInput -> {
                                final Map<String, Object> parametersMap = new HashMap<>();
                                defaultInput.getSchema().getEntries()
                                        .forEach(e -> setValue(defaultInput, e, e.getName(), parametersMap));
                                records.add(parametersMap);
                            });
                    return records;
                case ARRAY:
                case BYTES:
                    // This rejects arrays of arrays and arrays of bytes inside a schema-typed
                    // array.
                    throw new IllegalArgumentException(i18n.onlyArraysOfPrimitivesAreSupported());
            }
        }
    }

    private Object convertObject(Object o) {
        if (o instanceof Date) {
            // This uses the JVM default time zone, so the same instant gets a different offset on
            // hosts with different zone settings.
            return ZonedDateTime.ofInstant(((Date) o).toInstant(), ZoneId.systemDefault());
        } else if (o instanceof Number || o instanceof String || o instanceof Boolean || o instanceof ZonedDateTime) {
            return o;
        } else {
            // Any other element type, such as a Record or byte[] read without an element schema,
            // fails the record.
            throw new IllegalArgumentException(i18n.onlyArraysOfPrimitivesAreSupported());
        }
    }

    /**
     * Returns the parameter name for a column, or null to leave the column out.
     */
    public interface ParameterNamesResolver {
        String resolve(final Map<String, String> paramNamesMapping, final String columnName);
    }
}
