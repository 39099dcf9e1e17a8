/*
 * Writes each incoming record to an OData service as an insert, update or delete of one entity in
 * the configured entity set. The constructor fixes the ODataOutputConfiguration through the
 * subclass's translateConfig. init then builds the Olingo client and reads the service metadata
 * (Edm), which the per-record methods use, so init has to run before onNext. For each record,
 * onNext picks the action, and the action method builds the entity URI, turns either the
 * configured raw body or the record's fields into an entity, adds headers and executes the
 * request. Any response outside the 2xx range raises a ComponentException.
 */
package org.talend.components.odata.runtime.output;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.cxf.common.util.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.ODataRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.serialization.ODataDeserializerException;
import org.apache.olingo.client.core.domain.ClientPrimitiveValueImpl;
import org.apache.olingo.client.core.domain.ClientPropertyImpl;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.format.ContentType;
import org.talend.components.http.service.ClassLoaderInvokeUtils;
import org.talend.components.odata.service.ODataI18N;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

@Slf4j
public abstract class AbstractODataProcessor<T> implements Serializable {

    private final ODataService oDataService;
    /**
     * Translated once in the constructor and then read for every record; it decides the action,
     * the URI parts, the raw-body mode and the extra headers.
     */
    private final ODataOutputConfiguration configuration;

    /**
     * client and edm are transient and set only in init, so after deserialization they are null
     * until init runs again.
     */
    private transient ODataClient client;
    private transient Edm edm;
    private transient ODataI18N i18N;

    public AbstractODataProcessor(@Option("config") final T configuration,
                                  final ODataService oDataService,
                                  final ODataI18N i18N) {
        // translateConfig is invoked from this base constructor, so an override must not rely on
        // state that a subclass constructor sets afterwards.
        this.configuration = translateConfig(configuration);
        this.oDataService = oDataService;
        this.i18N = i18N;
    }

    public abstract ODataOutputConfiguration translateConfig(T config);

    @PostConstruct
    public void init() {
        client = oDataService.createClient(configuration.getDataset());
        edm = oDataService.readEdm(client, configuration.getDataset().getDatastore().getRootUrl());
    }

    @ElementListener
    public Record onNext(@Input final Record inputRecord) {
        // The action is fixed by the configuration, so every record gets the same kind of request,
        // and the method always returns null.
        switch (configuration.getOutputAction()) {
            case INSERT:
                createEntity(inputRecord);
                break;
            case UPDATE:
                updateEntity(inputRecord);
                break;
            case DELETE:
                deleteEntity(inputRecord);
                break;
            default:
                throw new UnsupportedOperationException("Unexpected output action: " + configuration.getOutputAction());
        }
        return null;
    }

    private void createEntity(Record inputRecord) {
        // Fails before any URI is built when no record arrived and the raw-request settings cannot
        // stand in for it.
        checkComponentConfigAndTopology(inputRecord);

        // An insert targets the entity set itself, for example <root>/People, with no key segment.
        URI absoluteUri = client.newURIBuilder(configuration.getDataset().getDatastore().getRootUrl()).
                appendEntitySetSegment(configuration.getDataset().getEntitySet()).build();

        // In raw mode the configured body is sent and the record's fields are not read at all.
        ClientEntity clientEntity = configuration.isUseRawRequest()
                ? convertBodyToClientEntity()
                : convertRecordToClientEntity(inputRecord);

        final ODataEntityCreateRequest<ClientEntity> request = client.getCUDRequestFactory()
                .getEntityCreateRequest(absoluteUri, clientEntity);

        addHeadersToRequest(request);

        final ODataEntityCreateResponse<ClientEntity> response =
                ClassLoaderInvokeUtils.invokeInLoader(request::execute, getClass().getClassLoader());

        // Integer division keeps only the hundreds digit: 201 and 204 give 2 and pass, while 304
        // gives 3 and 404 gives 4, and both throw with the status message.
        if (response.getStatusCode() / 100 != 2) {
            throw new ComponentException(response.getStatusMessage());
        }
    }

    private ClientEntity convertBodyToClientEntity() {
        try {
            // The configured body text is encoded with the configured charset and parsed in the
            // configured format, for example as a JSON entity when the format is application/json.
            return client.getReader().readEntity(
                    new ReaderInputStream(
                            new StringReader(configuration.getBody()),
                            configuration.getBodyCharset()),
                    ContentType.parse(configuration.getFormat()));
        } catch (ODataDeserializerException e) {
            throw new ComponentException(e);
        }
    }

    private ClientEntity convertRecordToClientEntity(Record inputRecord) {
        // The entity set's metadata gives the type name for the new entity and decides how each
        // STRING column is encoded.
        final EdmEntitySet entitySetMetadata = edm.getEntityContainer().getEntitySet(configuration.getDataset().getEntitySet());
        final FullQualifiedName entityFullName = entitySetMetadata.getEntityType().getFullQualifiedName();
        ClientEntity ce = client.getObjectFactory().newEntity(entityFullName);
        // Each schema entry becomes one property named after the column. Non-string types go
        // straight to the matching primitive builder, for example LONG to Int64 and FLOAT to
        // Single.
        for (Schema.Entry entry : inputRecord.getSchema().getEntries()) {
            switch (entry.getType()) {
                case STRING:
                    // A STRING column can carry any kind of OData property, so the declared type
                    // decides the encoding. Columns unknown to the metadata or declared as single
                    // primitives are sent as strings, collections are parsed as JSON arrays, enums
                    // become enum values, and anything else is parsed as a JSON complex value. The
                    // collection test comes before the enum test, so a collection of enums is
                    // handled as a collection.
                    final EdmElement metadataProperty = entitySetMetadata.getEntityType().getProperty(entry.getName());
                    if (metadataProperty == null || (metadataProperty.getType().getKind() == EdmTypeKind.PRIMITIVE && !metadataProperty.isCollection())) {
                        addPrimitiveString(inputRecord, ce, entry);
                    } else if (metadataProperty.isCollection()) {
                        addCollectionProperty(inputRecord, ce, entry);
                    } else if (metadataProperty.getType().getKind() == EdmTypeKind.ENUM) {
                        addEnumProperty(inputRecord, entitySetMetadata, ce, entry);
                    } else {
                        addComplexProperty(inputRecord, ce, entry);
                    }
                    break;
                case INT:
                    addPrimitiveInt(inputRecord, ce, entry);
                    break;
                case LONG:
                    addPrimitiveLong(inputRecord, ce, entry);
                    break;
                case DOUBLE:
                    addPrimitiveDouble(inputRecord, ce, entry);
                    break;
                case FLOAT:
                    addPrimitiveFloat(inputRecord, ce, entry);
                    break;
                case BOOLEAN:
                    addPrimitiveBoolean(inputRecord, ce, entry);
                    break;
                case DATETIME:
                    addPrimitiveDate(inputRecord, ce, entry);
                    break;
                case DECIMAL:
                    addPrimitiveDecimal(inputRecord, ce, entry);
                    break;
                case BYTES:
                    addPrimitiveBinary(inputRecord, ce, entry);
                    break;
                default:
                    // Any schema type not listed above stops the conversion of the whole record.
                    throw new UnsupportedOperationException("Unknown record entry type");
            }
        }
        return ce;
    }

    private void addCollectionProperty(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        // The column's string must hold a JSON array, which is parsed into a collection property
        // carrying the column name.
        final ClientProperty collectionProperty = createCollectionPropertyFromString(entry.getName(), inputRecord.getString(entry.getName()));
        ce.getProperties().add(collectionProperty);
    }

    private ClientProperty createCollectionPropertyFromString(String name, String jsonArray) {
        // JSON read expects a JSON Object, so we create a fake one from a property
        final String fakeJsonObjectFromArray = "{\"" + name + "\":" + jsonArray + "}";
        // Wrapping the array under the property name lets the entity reader parse it and the
        // property be fetched back by that same name. For the name tags and the value ["a","b"],
        // the text read is {"tags":["a","b"]}. The IOException branch also covers closing the
        // stream.
        try (final InputStream inputStream = new ReaderInputStream(new StringReader(fakeJsonObjectFromArray), Charset.defaultCharset())) {
            final ClientEntity fakeEntity = client.getReader().readEntity(inputStream, ContentType.APPLICATION_JSON);
            return fakeEntity.getProperty(name);
        } catch (IOException | ODataDeserializerException e) {
            throw new ComponentException(e);
        }
    }

    private void addEnumProperty(Record inputRecord, EdmEntitySet entitySetMetadata, ClientEntity ce, Schema.Entry entry) {
        // The enum value pairs the fully qualified name of the enum type, taken from the metadata
        // property, with the record's raw string as the member name.
        ce.getProperties().add(client.getObjectFactory()
                .newEnumProperty(entry.getName(),
                        client.getObjectFactory().newEnumValue(
                                entitySetMetadata.getEntityType().getProperty(entry.getName()).getType().getFullQualifiedName().getFullQualifiedNameAsString(),
                                inputRecord.getString(entry.getName()))));
    }

    private void addPrimitiveString(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                client.getObjectFactory()
                                        .newPrimitiveValueBuilder()
                                        .buildString(inputRecord.getString(entry.getName()))));
    }

    private void addComplexProperty(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        try {
            // The string is read as one JSON property and only its value is kept. The value is
            // rewrapped under the column name, so any name inside the JSON does not set the
            // property's name.
            final ClientProperty property = client.getReader().readProperty(
                    new ReaderInputStream(
                            new StringReader(inputRecord.getString(entry.getName())),
                            Charset.defaultCharset()),
                    ContentType.APPLICATION_JSON);

            final ClientPropertyImpl namedProperty = new ClientPropertyImpl(entry.getName(), property.getValue());
            ce.getProperties().add(namedProperty);
        } catch (ODataDeserializerException ex) {
            throw new ComponentException(ex);
        }
    }

    private void addPrimitiveBinary(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                client.getObjectFactory().newPrimitiveValueBuilder().buildBinary(inputRecord.getBytes(entry.getName()))));
    }

    private void addPrimitiveDecimal(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                client.getObjectFactory().newPrimitiveValueBuilder().buildDecimal(inputRecord.getDecimal(entry.getName()))));
    }

    private void addPrimitiveDate(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        // A DATETIME column takes its exact OData type from the metadata, so the column has to
        // exist in the entity type. The value is passed as epoch milliseconds; for example,
        // 1970-01-01T00:00:01Z becomes 1000.
        final EdmPrimitiveTypeKind datePrimitiveTypeFromMetadata = getEdmType(entry.getName());
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                new ClientPrimitiveValueImpl.BuilderImpl().setType(datePrimitiveTypeFromMetadata)
                                        .setValue(inputRecord.getDateTime(entry.getName()).toInstant().toEpochMilli()).build()));
    }

    private void addPrimitiveBoolean(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                client.getObjectFactory().newPrimitiveValueBuilder().buildBoolean(inputRecord.getBoolean(entry.getName()))));
    }

    private void addPrimitiveFloat(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                client.getObjectFactory().newPrimitiveValueBuilder().buildSingle(inputRecord.getFloat(entry.getName()))));
    }

    private void addPrimitiveDouble(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                client.getObjectFactory().newPrimitiveValueBuilder().buildDouble(inputRecord.getDouble(entry.getName()))));
    }

    private void addPrimitiveLong(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                client.getObjectFactory().newPrimitiveValueBuilder().buildInt64(inputRecord.getLong(entry.getName()))));
    }

    private void addPrimitiveInt(Record inputRecord, ClientEntity ce, Schema.Entry entry) {
        ce.getProperties()
                .add(client.getObjectFactory()
                        .newPrimitiveProperty(entry.getName(),
                                client.getObjectFactory().newPrimitiveValueBuilder().buildInt32(inputRecord.getInt(entry.getName()))));
    }

    private EdmPrimitiveTypeKind getEdmType(String name) {
        // Looks up the enum constant whose name equals the metadata type's name. A property
        // declared as Edm.DateTimeOffset has the name DateTimeOffset and maps to
        // EdmPrimitiveTypeKind.DateTimeOffset. valueOf throws IllegalArgumentException when no
        // constant has that name.
        return EdmPrimitiveTypeKind.valueOf(
                edm.getEntityContainer()
                        .getEntitySet(configuration.getDataset().getEntitySet()).getEntityType()
                        .getProperty(name).getType().getName());
    }

    private void updateEntity(Record inputRecord) {
        checkComponentConfigAndTopology(inputRecord);

        // Update and delete address one entity by appending the key segment to the entity set, for
        // example <root>/People(5) for the key 5.
        final URI absoluteUri = client.newURIBuilder(configuration.getDataset().getDatastore().getRootUrl())
                .appendEntitySetSegment(configuration.getDataset().getEntitySet())
                .appendKeySegment(getKeyColumnValue(inputRecord)).build();

        ClientEntity updateEntity = configuration.isUseRawRequest()
                ? convertBodyToClientEntity()
                : convertRecordToClientEntity(inputRecord);

        // Only PATCH becomes a partial update; every other configured update type becomes Olingo's
        // REPLACE, which sends the whole entity.
        org.apache.olingo.client.api.communication.request.cud.UpdateType type = configuration.getUpdateType() == UpdateType.PATCH ?
                org.apache.olingo.client.api.communication.request.cud.UpdateType.PATCH
                : org.apache.olingo.client.api.communication.request.cud.UpdateType.REPLACE;

        final ODataEntityUpdateRequest<ClientEntity> request = client.getCUDRequestFactory()
                .getEntityUpdateRequest(absoluteUri, type, updateEntity);

        addHeadersToRequest(request);

        // As with insert and delete, the request runs through ClassLoaderInvokeUtils with this
        // class's class loader.
        final ODataEntityUpdateResponse<ClientEntity> response =
                ClassLoaderInvokeUtils.invokeInLoader(request::execute, getClass().getClassLoader());

        if (response.getStatusCode() / 100 != 2) {
            throw new ComponentException(response.getStatusMessage());
        }
    }

    private void deleteEntity(Record inputRecord) {
        checkComponentConfigAndTopology(inputRecord);

        final URI absoluteUri = client.newURIBuilder(configuration.getDataset().getDatastore().getRootUrl())
                .appendEntitySetSegment(configuration.getDataset().getEntitySet())
                .appendKeySegment(getKeyColumnValue(inputRecord)).build();

        // A delete sends no body, so nothing is converted; the record, or the configured key value
        // in raw mode, only supplies the key.
        final ODataDeleteRequest request = client.getCUDRequestFactory().getDeleteRequest(absoluteUri);

        addHeadersToRequest(request);

        final ODataDeleteResponse response =
                ClassLoaderInvokeUtils.invokeInLoader(request::execute, getClass().getClassLoader());

        if (response.getStatusCode() / 100 != 2) {
            throw new ComponentException(response.getStatusMessage());
        }
    }

    private void checkComponentConfigAndTopology(Record inputRecord) {
        // The check applies only when no record arrived. In that case raw mode must be on, a key
        // value is required unless inserting, and a body is required unless deleting. For example,
        // DELETE with a key value and an empty body passes, while UPDATE with an empty body
        // throws.
        if (inputRecord == null &&
                !(configuration.isUseRawRequest() &&
                        (configuration.getOutputAction() == OutputAction.INSERT || !StringUtils.isEmpty(configuration.getKeyValue())) &&
                        (configuration.getOutputAction() == OutputAction.DELETE || !StringUtils.isEmpty(configuration.getBody())))) {
            throw new ComponentException(i18N.noOutputBodyProvided());
        }
    }

    private void addHeadersToRequest(ODataRequest request) {
        // The dataset's headers are added first, and the test below reads the same dataset headers
        // to see whether a conditional header was already chosen.
        ODataService.addHeadersToRequest(request, configuration.getDataset());

        // Update and delete requests get a wildcard If-Match unless an If-Match or If-None-Match header is already set
        if (configuration.getOutputAction() != OutputAction.INSERT &&
                configuration.getDataset().getHeaders().stream().noneMatch(header ->
                        "If-Match".equals(header.getKey()) || "If-None-Match".equals(header.getKey()))) {

            // A wildcard If-Match matches any current version of the entity, so the change goes
            // through without the caller knowing its entity tag.
            request.addCustomHeader("If-Match", "*");
        }
    }

    private Object getKeyColumnValue(Record incomingRecord) {
        // In raw mode the key comes from the configuration, converted by the service to the type
        // the dataset's key expects, and the record is ignored.
        if (configuration.isUseRawRequest()) {
            return oDataService.convertKeyToCorrectType(configuration.getDataset(), configuration.getKeyValue());
        }
        // Otherwise a column whose field.key property is exactly "true" supplies the key value. If
        // no column is marked, the key is found through the metadata.
        Optional<Object> keyColumnValueOptional = incomingRecord.getSchema().getEntries().stream()
                .filter(column -> "true".equals(column.getProp("field.key")))
                .findAny()
                .map(column -> incomingRecord.get(Object.class, column.getName()));
        return keyColumnValueOptional.orElseGet(() -> getKeyMetadata(incomingRecord));
    }

    private Object getKeyMetadata(Record incomingRecord) {
        EdmEntitySet entitySet = edm.getEntityContainer().getEntitySet(configuration.getDataset().getEntitySet());

        // Only the first key property declared for the entity type is used. The record must
        // contain a column with exactly that name, otherwise a ComponentException is thrown.
        final String keyPropertyName = entitySet.getEntityType().getKeyPropertyRefs().get(0).getName();

        return incomingRecord.getSchema().getEntries().stream()
                .filter(column -> keyPropertyName.equals(column.getName()))
                .findAny()
                .map(column -> incomingRecord.get(Object.class, column.getName()))
                .orElseThrow(() -> new ComponentException("No key found in incoming record"));
    }
}
