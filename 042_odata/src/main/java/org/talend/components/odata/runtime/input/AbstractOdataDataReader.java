/*
 * Shared state and helpers for the OData readers. addRequestToHeaders and
 * readCountIfPresentAndReset serve a subclass's requests and raw responses: the count is captured
 * before the body is parsed, and the stream is then rewound. entityToRecord reads the entity type
 * from the service metadata once and caches it for the reader's life. It re-parses each primitive
 * property with the metadata type and writes it with the matching record type. Complex, collection
 * and enum properties, and expanded navigation properties, become JSON text fields.
 */
package org.talend.components.odata.runtime.input;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.Getter;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.ODataRequest;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientLink;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Base of the readers: request headers from the dataset, the "@odata.count" of a response, and the conversion of an
 * entity to a record (primitive properties typed from the entity type's metadata, as the schema discovery types them,
 * since a minimal-metadata payload carries no types; other properties and expanded navigation properties as JSON text).
 */
@Getter
abstract class AbstractOdataDataReader {

    /**
     * A single shared factory, used only to create the streaming parser that peeks at the count.
     */
    private static final JsonFactory JSON = new JsonFactory();

    private final ODataService service;

    private final RecordBuilderFactory recordBuilderFactory;

    private final ODataClient client;

    /**
     * The dataset inside supplies the headers, the root URL and the entity-set name.
     */
    private final ODataInputConfiguration configuration;

    /** The entity type of the dataset's entity set, read from the service metadata at the first entity. */
    private EdmEntityType entityType;

    /** The last "@odata.count" a response carried; null when none did. */
    private Integer count;

    protected AbstractOdataDataReader(final ODataService service, final RecordBuilderFactory recordBuilderFactory,
            final ODataClient client, final ODataInputConfiguration configuration) {
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
        this.client = client;
        this.configuration = configuration;
    }

    protected abstract void init(URI absoluteUri);

    protected abstract Record next();

    /**
     * AbstractV2OdataDataReader overrides this to return its own "__count" field instead.
     */
    protected Integer getCount() {
        return count;
    }

    /** Puts the dataset's Accept header and custom headers on the request; a missing (null) request gets none. */
    protected void addRequestToHeaders(final ODataRequest request) {
        if (request != null) {
            ODataService.addHeadersToRequest(request, configuration.getDataset());
        }
    }

    /**
     * Reads the top-level "@odata.count" of a JSON response, then rewinds the stream for the body's reader. A stream
     * that can't be rewound is left untouched (the count stays as it was), as is a body that is not JSON.
     */
    protected void readCountIfPresentAndReset(final InputStream response) {
        // Without mark/reset support, the peek would consume bytes the body's reader needs, so
        // such streams are skipped.
        if (response == null || !response.markSupported()) {
            return;
        }
        // The read limit is effectively unbounded, so reset still works however far the parser has
        // buffered ahead.
        response.mark(Integer.MAX_VALUE);
        try (JsonParser parser = JSON.createParser(response)) {
            // Otherwise, closing the parser at the end of the try would close the response stream
            // before reset and before the body is read.
            parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                // Walks only the top-level fields. The loop ends at END_OBJECT or at the first
                // count found.
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    final String name = parser.getCurrentName();
                    // Moves onto the field's value so it can be read or skipped.
                    parser.nextToken();
                    if ("@odata.count".equals(name)) {
                        // Jackson converts the value to an int; a numeric string such as "12"
                        // gives 12.
                        count = parser.getValueAsInt();
                        break;
                    }
                    // Skips a nested object or array as a whole, such as the "value" array, so the
                    // next token is the next top-level field name. For a scalar value it does
                    // nothing.
                    parser.skipChildren();
                }
            }
        } catch (final IOException e) {
            // not JSON (an XML body): no count
        } finally {
            try {
                // Runs whether or not the peek succeeded, returning the stream to the mark so the
                // body is read from its first byte. A failed reset leaves the stream unusable, so
                // it is rethrown.
                response.reset();
            } catch (final IOException e) {
                throw new ComponentException(e);
            }
        }
    }

    protected Record entityToRecord(final ClientEntity entity) {
        final Record.Builder builder = recordBuilderFactory.newRecordBuilder();
        // On the first entity only, the metadata document is read and the configured entity set's
        // type is looked up; later entities reuse it.
        if (entityType == null) {
            entityType = service.readEdm(client, configuration.getDataset().getDatastore().getRootUrl()).getEntityContainer()
                    .getEntitySet(configuration.getDataset().getEntitySet()).getEntityType();
        }
        for (final ClientProperty property : entity.getProperties()) {
            final ClientValue value = property.getValue();
            // A null value takes the else branch: toJson gives a null node, so the property
            // becomes a null string field.
            if (value != null && value.isPrimitive()) {
                addPrimitive(builder, property.getName(), value.asPrimitive());
            } else {
                final JsonNode json = toJson(value);
                // Text nodes are unwrapped, so an enum reads as Red rather than "Red"; objects and
                // arrays keep their JSON text.
                builder.with(Schema.Type.STRING, property.getName(), json == null || json.isNull() ? null
                        : json.isTextual() ? json.asText() : json.toString());
            }
        }
        // Only expanded links carry data. A link that is neither an inline entity nor an inline
        // set gives null and adds no field.
        for (final ClientLink link : entity.getNavigationLinks()) {
            final JsonNode json = link.asInlineEntity() != null ? toJson(link.asInlineEntity().getEntity())
                    : link.asInlineEntitySet() != null ? toJson(link.asInlineEntitySet().getEntitySet().getEntities()) : null;
            if (json != null) {
                builder.with(Schema.Type.STRING, link.getName(), json.toString());
            }
        }
        return builder.build();
    }

    private void addPrimitive(final Record.Builder builder, final String name, final ClientPrimitiveValue payload) {
        // The value is re-typed first, because the record type is chosen from the typed value, not
        // from what the payload declared.
        final ClientPrimitiveValue value = typed(entityType.getProperty(name), payload);
        // A value without a type kind falls back to a string field.
        final Schema.Type type = value.getTypeKind() == null ? Schema.Type.STRING
                : service.edmPrimitiveToRecordType(value.getType());
        // A null still adds the field with its type, so the record keeps the column.
        if (value.toValue() == null) {
            builder.with(type, name, null);
            return;
        }
        try {
            switch (type) {
            case INT:
                // toCastValue converts the parsed value; for example, an Int32 read from "42"
                // gives 42.
                builder.withInt(name, value.toCastValue(Integer.class));
                break;
            case LONG:
                builder.withLong(name, value.toCastValue(Long.class));
                break;
            case BOOLEAN:
                builder.withBoolean(name, value.toCastValue(Boolean.class));
                break;
            case DECIMAL:
                builder.withDecimal(name, value.toCastValue(BigDecimal.class));
                break;
            case DOUBLE:
                builder.withDouble(name, value.toCastValue(Double.class));
                break;
            case FLOAT:
                builder.withFloat(name, value.toCastValue(Float.class));
                break;
            case BYTES:
                builder.withBytes(name, value.toCastValue(byte[].class));
                break;
            case DATETIME:
                // The Edm kind decides how the text is parsed; see toDateTime.
                builder.withDateTime(name, toDateTime(value));
                break;
            default:
                // Every other record type takes the value's text.
                builder.withString(name, value.toString());
            }
        } catch (final EdmPrimitiveTypeException e) {
            // A value that can't be cast to the chosen Java type stops the read.
            throw new ComponentException(e);
        }
    }

    /** The payload's value read again as the type the metadata gives the property (a primitive one). */
    private ClientPrimitiveValue typed(final EdmElement property, final ClientPrimitiveValue payload) {
        // The payload is kept as it is when the metadata lacks the property, types it as
        // non-primitive, or the value is null.
        if (property == null || !(property.getType() instanceof EdmPrimitiveType) || payload.toValue() == null) {
            return payload;
        }
        final EdmPrimitiveType type = (EdmPrimitiveType) property.getType();
        try {
            // The text is parsed with the metadata type (nullable, no maximum length, default
            // precision and scale, Unicode) into that type's default Java class; for example, "42"
            // for Edm.Int32 becomes a typed 42.
            return client.getObjectFactory().newPrimitiveValueBuilder().setType(type).setValue(type.valueOfString(
                    payload.toString(), true, null, Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, true, type.getDefaultType()))
                    .build();
        } catch (final EdmPrimitiveTypeException e) {
            // Text the metadata type can't parse, such as "abc" for an Int32, ends the read.
            throw new ComponentException(e);
        }
    }

    /** Date and TimeOfDay values become date-times in UTC (a date at midnight, a time on 1970-01-01). */
    private static java.time.ZonedDateTime toDateTime(final ClientPrimitiveValue value) {
        final String text = value.toString();
        // A Date "1970-01-02" gives 1970-01-02T00:00Z. A TimeOfDay "13:45" gives
        // 1970-01-01T13:45Z.
        switch (value.getTypeKind()) {
        case Date:
            return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC);
        case TimeOfDay:
            return LocalTime.parse(text).atDate(LocalDate.EPOCH).atZone(ZoneOffset.UTC);
        default:
            // Other kinds, such as DateTimeOffset, keep their own offset: 1970-01-01T10:00+02:00
            // stays at +02:00.
            return OffsetDateTime.parse(text).toZonedDateTime();
        }
    }

    private static JsonNode toJson(final Object value) {
        final JsonNodeFactory nodes = JsonNodeFactory.instance;
        // Java null here, and unknown value kinds at the end, both become a JSON null.
        if (value == null) {
            return nodes.nullNode();
        }
        // Entities are tested before Iterable: an expanded entity becomes an object of its
        // properties, each converted recursively.
        if (value instanceof ClientEntity) {
            final ObjectNode object = nodes.objectNode();
            ((ClientEntity) value).getProperties().forEach(p -> object.set(p.getName(), toJson(p.getValue())));
            return object;
        }
        // Plain iterables, such as an inline entity set's list, become arrays. ClientValue
        // instances go to the value branches below even if they are iterable.
        if (value instanceof Iterable && !(value instanceof ClientValue)) {
            final ArrayNode array = nodes.arrayNode();
            ((Iterable<?>) value).forEach(item -> array.add(toJson(item)));
            return array;
        }
        final ClientValue clientValue = (ClientValue) value;
        if (clientValue.isPrimitive()) {
            final Object primitive = clientValue.asPrimitive().toValue();
            // Numbers pass through their text into BigDecimal, so a Double 0.1 is written as 0.1,
            // not as its binary expansion. Other primitives, such as dates or GUIDs, become their
            // text.
            return primitive == null ? nodes.nullNode()
                    : primitive instanceof Boolean ? nodes.booleanNode((Boolean) primitive)
                            : primitive instanceof Number ? nodes.numberNode(new BigDecimal(primitive.toString()))
                                    : nodes.textNode(clientValue.asPrimitive().toString());
        }
        if (clientValue.isEnum()) {
            // An enum becomes its member text.
            return nodes.textNode(clientValue.asEnum().getValue());
        }
        if (clientValue.isComplex()) {
            final ObjectNode object = nodes.objectNode();
            clientValue.asComplex().forEach(p -> object.set(p.getName(), toJson(p.getValue())));
            return object;
        }
        if (clientValue.isCollection()) {
            final ArrayNode array = nodes.arrayNode();
            clientValue.asCollection().forEach(item -> array.add(toJson(item)));
            return array;
        }
        return nodes.nullNode();
    }
}
