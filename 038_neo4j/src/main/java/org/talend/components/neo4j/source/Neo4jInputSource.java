/*
 * Opens the driver and session in init and runs the dataset query once. Each call to next then
 * consumes one row of the open result, until it returns null to end the stream. toRecord, convert
 * and put work recursively: convert turns driver values into record-friendly ones, and put picks
 * the builder method from the converted type. release closes the session, and closes the driver
 * only when this source built it.
 */
package org.talend.components.neo4j.source;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.types.Entity;
import org.talend.components.neo4j.service.I18n;
import org.talend.components.neo4j.service.Neo4jService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Runs the dataset query and emits one record per result row: a column per returned key; nodes, relationships and
 * maps become nested records of their properties, lists become arrays, other values (dates, points, durations)
 * their text. Null values are left out.
 */
public class Neo4jInputSource implements Serializable {

    private final Neo4jMapperConfiguration configuration;

    private final Neo4jService service;

    private final RecordBuilderFactory recordBuilderFactory;

    private final I18n i18n;

    /**
     * A driver supplied by the caller. When it is non-null it is used instead of building one and
     * is never closed here.
     */
    private final transient Driver conn;

    /**
     * The driver in use: either conn or one built in init from the dataset's connection.
     */
    private transient Driver driver;

    private transient Session session;

    /**
     * Stays open between next calls, so rows are read one at a time rather than loaded at once.
     */
    private transient Result result;

    public Neo4jInputSource(final Neo4jMapperConfiguration configuration, final Neo4jService service,
            final RecordBuilderFactory recordBuilderFactory, final I18n i18n, final Driver conn) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
        this.i18n = i18n;
        this.conn = conn;
    }

    @PostConstruct
    public void init() {
        try {
            driver = conn != null ? conn : service.getDriver(configuration.getDataset().getConnection());
            session = service.getSession(driver, configuration.isSetDatabaseName(), configuration.getDatabaseName());
        } catch (final RuntimeException e) {
            // Setup failures and query failures get different messages: couldNotInitSource here,
            // couldNotRunQuery below.
            throw new ComponentException(i18n.couldNotInitSource(e.getMessage()), e);
        }
        try {
            result = session.run(configuration.getDataset().getQuery());
        } catch (final RuntimeException e) {
            throw new ComponentException(i18n.couldNotRunQuery(e.getMessage()), e);
        }
    }

    @Producer
    public Record next() {
        try {
            // Returning null ends the producer's output once no row is left.
            return result.hasNext() ? toRecord(result.next().asMap()) : null;
        } catch (final ComponentException e) {
            // Exceptions already wrapped, for instance by init, pass through unchanged instead of
            // being wrapped twice.
            throw e;
        } catch (final RuntimeException e) {
            throw new ComponentException(i18n.couldNotRunQuery(e.getMessage()), e);
        }
    }

    private Record toRecord(final Map<String, ?> values) {
        final Record.Builder builder = recordBuilderFactory.newRecordBuilder();
        // put skips null values, so a returned key with no value produces no column. For example,
        // q.age AS missing in the test leaves the record without a missing field.
        values.forEach((name, value) -> put(builder, name, convert(value)));
        return builder.build();
    }

    /** A value as a record holds it: String, Long, Double, Boolean, byte[], ZonedDateTime, Record or List of these. */
    private Object convert(final Object value) {
        // These values pass through unchanged. A null stays null so that put can drop it.
        if (value == null || value instanceof String || value instanceof Long || value instanceof Double
                || value instanceof Boolean || value instanceof byte[] || value instanceof ZonedDateTime) {
            return value;
        }
        if (value instanceof OffsetDateTime) {
            // Offset date-times become ZonedDateTime, the type put hands to withDateTime.
            return ((OffsetDateTime) value).toZonedDateTime();
        }
        // Nodes and relationships keep only their property map; labels, relationship type and ids
        // are not carried into the record.
        if (value instanceof Entity) {
            return toRecord(((Entity) value).asMap());
        }
        if (value instanceof Map) {
            return toRecord((Map<String, ?>) value);
        }
        if (value instanceof List) {
            // Elements are converted one by one and nulls removed, so a list [1, null, 2] arrives
            // as [1, 2].
            return ((List<?>) value).stream().map(this::convert).filter(Objects::nonNull).collect(Collectors.toList());
        }
        // Any other driver type is stored as its text, which typeOf later classes as STRING.
        return value.toString();
    }

    private void put(final Record.Builder builder, final String name, final Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof List) {
            final List<?> list = (List<?>) value;
            // The element schema is taken from the first element only. An empty list is typed as
            // strings, a list of records takes the first record's schema, and anything else takes
            // the first value's type. For example, [1.5, 2.5] gives DOUBLE elements.
            final Schema elementSchema = list.isEmpty() ? recordBuilderFactory.newSchemaBuilder(Schema.Type.STRING).build()
                    : list.get(0) instanceof Record ? ((Record) list.get(0)).getSchema()
                    : recordBuilderFactory.newSchemaBuilder(typeOf(list.get(0))).build();
            builder.withArray(recordBuilderFactory.newEntryBuilder().withName(name).withType(Schema.Type.ARRAY)
                    .withNullable(true).withElementSchema(elementSchema).build(), list);
        } else if (value instanceof Record) {
            builder.withRecord(name, (Record) value);
        } else if (value instanceof ZonedDateTime) {
            builder.withDateTime(name, (ZonedDateTime) value);
        } else {
            // Strings, longs, doubles, booleans and byte arrays go through the generic with call,
            // using the type chosen by typeOf.
            builder.with(typeOf(value), name, value);
        }
    }

    /**
     * Maps a converted value to its schema type; values of any other class are typed STRING.
     */
    private static Schema.Type typeOf(final Object value) {
        if (value instanceof Long) {
            return Schema.Type.LONG;
        }
        if (value instanceof Double) {
            return Schema.Type.DOUBLE;
        }
        if (value instanceof Boolean) {
            return Schema.Type.BOOLEAN;
        }
        if (value instanceof byte[]) {
            return Schema.Type.BYTES;
        }
        if (value instanceof ZonedDateTime) {
            return Schema.Type.DATETIME;
        }
        if (value instanceof Record) {
            return Schema.Type.RECORD;
        }
        return Schema.Type.STRING;
    }

    @PreDestroy
    public void release() {
        // Either field is still null if init did not get that far.
        if (session != null) {
            session.close();
        }
        // A driver passed to the constructor belongs to the caller and stays open.
        if (conn == null && driver != null) {
            driver.close();
        }
    }
}
