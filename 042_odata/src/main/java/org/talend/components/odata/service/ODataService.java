/*
 * Gives OData components an Olingo client whose HTTP traffic runs through the shared HTTP client
 * service. It does this by translating datastore and dataset settings into the HTTP component's
 * RequestConfig, converting that to a QueryConfiguration, and installing an adapter around it as
 * the client's HTTP client factory. With such a client it reads the service metadata (Edm), and
 * that metadata drives the rest of the service. Key strings are converted to Java values of the
 * key property's type, Edm types are mapped to record types, and a record schema is built for an
 * entity set from its $select and $expand settings. It also resolves next-page links against the
 * entity set URL and reports whether an entity type is open.
 */
package org.talend.components.odata.service;

import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.ODataRequest;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBinary;
import org.talend.components.common.httpclient.api.QueryConfiguration;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Datastore;
import org.talend.components.http.configuration.Header;
import org.talend.components.http.configuration.Param;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.odata.adapter.OlingoHttpClientFactoryAdapter;
import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.runtime.input.ODataInputConfiguration;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Service
public class ODataService extends BaseService {

    @Service
    private transient HTTPClientService httpService;

    @Service
    private RecordBuilderFactory builderFactory;

    @Service
    private transient ODataI18N i18n;

    /**
     * Applies the dataset's Accept value, then adds each of its custom headers to an already built
     * Olingo request, in list order.
     */
    public static void addHeadersToRequest(ODataRequest request, final OdataDataset odataDataset) {
        request.setAccept(odataDataset.getAcceptHeader());
        odataDataset.getHeaders()
                .forEach(header -> request.addCustomHeader(header.getKey(), header.getValue()));
    }

    /**
     * Builds a fresh client for the datastore on every call, so each call issues its own metadata
     * request to the root URL.
     */
    public Edm readEdm(OdataDatastore oDataDatastore) {
        return readEdm(createClient(oDataDatastore), oDataDatastore.getRootUrl());
    }

    public Edm readEdm(ODataClient client, String rootUrl) {
        // Runs the metadata request synchronously and returns the parsed entity data model from
        // the response body.
        return client.getRetrieveRequestFactory().getMetadataRequest(rootUrl).execute().getBody();
    }

    public ODataClient createClient(OdataDatastore oDataDatastore) {
        // Authentication, proxy and timeouts come from the datastore through the adapter factory
        // set below, not from Olingo's defaults.
        ODataClient client = ODataClientFactory.getClient();
        QueryConfiguration queryConfiguration = createQueryConfiguration(oDataDatastore);
        client.getConfiguration().setHttpClientFactory(new OlingoHttpClientFactoryAdapter(queryConfiguration, i18n));
        return client;
    }

    public ODataClient createClient(OdataDataset oDataDataset) {
        // Same as the datastore overload, except the translated config also carries the dataset's
        // custom headers.
        ODataClient client = ODataClientFactory.getClient();
        QueryConfiguration queryConfiguration = createQueryConfiguration(oDataDataset);
        client.getConfiguration().setHttpClientFactory(new OlingoHttpClientFactoryAdapter(queryConfiguration, i18n));
        return client;
    }

    /**
     * converts read string keys to particular edm types
     *
     * @param dataset Odata dataset
     * @param keyValue key as string to convert
     * @return key value according to types
     */
    public Object convertKeyToCorrectType(OdataDataset dataset, String keyValue) {
        // Each conversion builds a new client and fetches the metadata again before the key type
        // can be looked up.
        Edm metadata = readEdm(dataset.getDatastore());
        EdmEntitySet entitySet = metadata.getEntityContainer().getEntitySet(dataset.getEntitySet());
        if (entitySet == null) {
            throw new ComponentException(i18n.notExistingEntitySet(dataset.getEntitySet()));
        }
        EdmEntityType entityType = entitySet.getEntityType();
        // Only the first key property reference is read, so for a composite key the string is
        // converted to the type of its first part.
        String keyPropertyName = entityType.getKeyPropertyRefs().get(0).getName();
        EdmType type = entityType.getProperty(keyPropertyName).getType();
        try {
            // Switches on the simple type name, without the Edm namespace. Every integer width
            // becomes a Long, e.g. "42" for an Int16 key yields 42L, and Single becomes a Double.
            switch (type.getName()) {
                case "Int64":
                case "Int16":
                case "Byte":
                case "SByte":
                case "Int32":
                    return Long.parseLong(keyValue);
                case "Boolean":
                    // Boolean.parseBoolean never throws; any text other than a case-insensitive
                    // "true" yields false.
                    return Boolean.parseBoolean(keyValue);
                case "Decimal":
                    return new BigDecimal(keyValue);
                case "Date":
                    return LocalDate.parse(keyValue);
                case "DateTime":
                case "DateTimeOffset":
                    return convertDateTime(keyValue);
                case "Double":
                case "Single":
                    return Double.parseDouble(keyValue);
                case "TimeOfDay":
                    return LocalTime.parse(keyValue);
                case "Binary":
                    // EdmBinary turns the URI literal into its text payload, which is then
                    // hex-decoded into a byte[]; text that is not hex throws and is wrapped below.
                    return Hex.decodeHex(EdmBinary.getInstance().fromUriLiteral(keyValue));
                case "Guid":
                    return UUID.fromString(keyValue);
                default:
                    // Any other type, such as String, returns the input unchanged.
                    return keyValue;
            }
        } catch (Exception e) {
            // Number, date, hex and UUID parse failures all surface as a single ComponentException
            // that wraps the cause.
            throw new ComponentException(e);
        }
    }

    private Temporal convertDateTime(String keyValue) {
        try {
            // Text with an offset or zone yields a ZonedDateTime; text without one falls back to
            // LocalDateTime. If that also fails, its DateTimeParseException reaches the caller's
            // catch.
            return ZonedDateTime.parse(keyValue);
        } catch (DateTimeParseException parseException) {
            return LocalDateTime.parse(keyValue);
        }
    }

    /**
     * converts Edm (OData) primitive types to Record (Talend) types
     * 
     * @param type Edm primitive type
     * @return record type
     */
    public Schema.Type edmPrimitiveToRecordType(EdmType type) {
        // Unlike key conversion, this matches the full "Edm."-prefixed name. Byte through Int32
        // map to INT, Float and Single map to FLOAT, and every date or time kind maps to DATETIME.
        // Any name not listed, e.g. Edm.Guid or Edm.String, maps to STRING.
        String fullPrimitiveName = type.getFullQualifiedName().getFullQualifiedNameAsString();
        switch (fullPrimitiveName) {
            case "Edm.Byte":
            case "Edm.SByte":
            case "Edm.Int16":
            case "Edm.Int32":
                return Schema.Type.INT;
            case "Edm.Int64":
                return Schema.Type.LONG;
            case "Edm.Boolean":
                return Schema.Type.BOOLEAN;
            case "Edm.Decimal":
                return Schema.Type.DECIMAL;
            case "Edm.Double":
                return Schema.Type.DOUBLE;
            case "Edm.Float":
            case "Edm.Single":
                return Schema.Type.FLOAT;
            case "Edm.Date":
            case "Edm.DateTimeOffset":
            case "Edm.DateTime":
            case "Edm.TimeOfDay":
                return Schema.Type.DATETIME;
            case "Edm.Binary":
                return Schema.Type.BYTES;
            default:
                return Schema.Type.STRING;
        }
    }

    private QueryConfiguration createQueryConfiguration(OdataDatastore oDataDatastore) {
        // Builds the HTTP component's config first; the HTTP service then derives the
        // QueryConfiguration that the Olingo adapter uses.
        RequestConfig translatedConfig = translateConfig(oDataDatastore);
        return httpService.convertConfiguration(translatedConfig, null);
    }

    private QueryConfiguration createQueryConfiguration(OdataDataset oDataDataset) {
        RequestConfig translatedConfig = translateConfig(oDataDataset);
        return httpService.convertConfiguration(translatedConfig, null);
    }

    private RequestConfig translateConfig(OdataDatastore oDataDatastore) {
        RequestConfig translatedConfig = new RequestConfig();
        Datastore translatedDatastore = new Datastore();
        translatedDatastore.setBase(oDataDatastore.getRootUrl());
        translatedDatastore.setAuthentication(oDataDatastore.getAuthentication());
        translatedDatastore.setUseProxy(oDataDatastore.isUseProxy());
        // The proxy settings are copied only when the proxy is enabled; otherwise the translated
        // datastore keeps its own proxy default.
        if (oDataDatastore.isUseProxy()) {
            translatedDatastore.setProxyConfiguration(oDataDatastore.getProxyConfig());
        }
        translatedDatastore.setConnectionTimeout(oDataDatastore.getConnectionTimeout());
        translatedDatastore.setReceiveTimeout(oDataDatastore.getReceiveTimeout());
        Dataset translatedDataset = new Dataset();
        translatedDataset.setDatastore(translatedDatastore);
        // The method is fixed to GET in this translated config, whatever request Olingo later
        // sends.
        translatedDataset.setMethodType("GET");
        translatedConfig.setDataset(translatedDataset);
        return translatedConfig;
    }

    private RequestConfig translateConfig(OdataDataset oDataDataset) {
        // Reuses the datastore translation, then sets the header list from the dataset's custom
        // headers, each targeted at the MAIN destination.
        RequestConfig translatedConfig = translateConfig(oDataDataset.getDatastore());
        translatedConfig.getDataset()
                .setHeaders(oDataDataset.getHeaders()
                        .stream()
                        .map(customKeyValue -> new Header(customKeyValue.getKey(), customKeyValue.getValue(),
                                Header.HeaderQueryDestination.MAIN))
                        .collect(Collectors.toList()));
        return translatedConfig;
    }

    /**
     * builds the record schema of the configured entity set, honouring $select and $expand
     * 
     * @param client Odata client used to read the metadata
     * @param configuration Odata configuration
     * @return Record schema for predefined configuration
     */
    public Schema createSchemaForEntity(ODataClient client, ODataInputConfiguration configuration) {
        // Fetches metadata at the dataset's root URL with the caller's client, so its headers and
        // auth apply.
        Edm edm = this.readEdm(client, configuration.getDataset().getDatastore().getRootUrl());
        return createSchemaForEntity(edm, configuration);
    }

    /**
     * builds the record schema of the configured entity set, honouring $select and $expand
     * 
     * @param edm Odata edm data model
     * @param configuration Odata configuration
     * @return Record schema for predefined configuration
     */
    public Schema createSchemaForEntity(Edm edm, ODataInputConfiguration configuration) {
        EdmEntitySet entitySet =
                edm.getEntityContainer().getEntitySet(configuration.getDataset().getEntitySet());
        if (entitySet == null) {
            // An entity set name that is absent from the container fails with a localized
            // ComponentException instead of a null dereference later.
            throw new ComponentException(i18n.notExistingEntitySet(configuration.getDataset().getEntitySet()));
        }
        EdmEntityType entityType = entitySet.getEntityType();
        Schema.Builder builder = builderFactory.newSchemaBuilder(Schema.Type.RECORD);

        List<String> schemaDeclaredPropertiesForEntity;
        // When useSelect is on, the dedicated select string is used, and a null string means no
        // selection, so all properties are kept. Otherwise the first "$select" custom URL
        // parameter is used, if there is one. $expand below follows the same rule.
        Optional<String> selectConfigOptional = configuration.isUseSelect() ?
                Optional.ofNullable(configuration.getSelectString())
                : configuration.getDataset().getCustomURLParameters().stream()
                .filter(param -> "$select".equals(param.getKey()))
                .map(Param::getValue)
                .findFirst();
        if (selectConfigOptional.isPresent()) {
            // Keeps the entity type's declared property order and drops names it does not declare.
            // For example, select "Price,Name" over ID,Name,Price gives Name then Price.
            Set<String> selectColumns = getColumnsDeclaredInConfig(selectConfigOptional.get());
            schemaDeclaredPropertiesForEntity = entityType.getPropertyNames()
                    .stream()
                    .filter(selectColumns::contains)
                    .collect(Collectors.toList());
        } else {
            schemaDeclaredPropertiesForEntity = entityType.getPropertyNames();
        }

        for (String propertyName : schemaDeclaredPropertiesForEntity) {
            // Stays non-nullable unless the element is an EdmProperty that declares itself
            // nullable.
            boolean isNullable = false;
            EdmElement property = entityType.getProperty(propertyName);
            if (property instanceof EdmProperty) {
                isNullable = ((EdmProperty) property).isNullable();
            }
            // Collection-valued properties get a STRING entry whatever their element type, and
            // skip type mapping.
            if (property.isCollection()) {
                builder.withEntry(builderFactory.newEntryBuilder()
                        .withName(propertyName)
                        .withNullable(isNullable)
                        .withType(Schema.Type.STRING)
                        .build()); // TODO collection case
                continue;
            }

            // Complex, enum and other non-primitive types fall to STRING inside
            // edmTypeToTalendType.
            EdmType type = property.getType();
            builder.withEntry(builderFactory.newEntryBuilder()
                    .withName(propertyName)
                    .withNullable(isNullable)
                    .withType(edmTypeToTalendType(type))
                    .build());
        }

        // add expanded navigation properties to the schema
        Optional<String> expandConfigOptional = configuration.isUseExpand() ?
                Optional.ofNullable(configuration.getExpandString())
                : configuration.getDataset().getCustomURLParameters().stream()
                .filter(param -> "$expand".equals(param.getKey()))
                .map(Param::getValue)
                .findFirst();
        if (expandConfigOptional.isPresent()) {
            // Only expand names that are navigation properties of this entity type survive. For
            // example, "Orders($select=Id),Customer" yields Orders and Customer.
            Stream<String> filteredNavigationPropertiesStream = getColumnsDeclaredInConfig(expandConfigOptional.get())
                    .stream()
                    .filter(expandColumn -> entityType.getNavigationPropertyNames().contains(expandColumn));
            // When a select is also present, an expanded property must be listed there too; with
            // select "Name,Orders", only Orders remains.
            if(selectConfigOptional.isPresent()) {
                filteredNavigationPropertiesStream = filteredNavigationPropertiesStream
                        .filter(expandColumn -> getColumnsDeclaredInConfig(selectConfigOptional.get())
                                .contains(expandColumn));
            }
            List<String> expandColumns = filteredNavigationPropertiesStream.collect(Collectors.toList());
            for (String expandColumn : expandColumns) {
                // Each expanded navigation property becomes a STRING entry appended after the
                // structural properties, with the navigation property's own nullability.
                boolean isNullable = entityType.getNavigationProperty(expandColumn).isNullable();
                builder.withEntry(builderFactory.newEntryBuilder()
                        .withName(expandColumn)
                        .withNullable(isNullable)
                        .withType(Schema.Type.STRING)
                        .build());
            }

        }
        return builder.build();
    }

    public URI resolveRelativeNextURI(ODataClient client, OdataDataset dataset, URI nextPageUri) {
        if(nextPageUri.toString().startsWith("//")) {
            // turn a network-path reference into an absolute path on the service host
            nextPageUri = URI.create(nextPageUri.toString().substring(1));
        }
        // The base is the root URL plus the entity set segment, and URI.resolve applies RFC 3986
        // rules. A relative "Products?$skiptoken=5" replaces the last segment of
        // ".../Service/Products"; an absolute next link comes back unchanged.
        return client.newURIBuilder(dataset.getDatastore().getRootUrl())
                .appendEntitySetSegment(dataset.getEntitySet())
                .build()
                .resolve(nextPageUri);
    }

    public boolean isEntityOpenTyped(Edm metadata, String entitySetName) {
        try {
            // Any failure, including a missing entity set that yields null, is reported as not
            // open rather than thrown.
            return metadata.getEntityContainer().getEntitySet(entitySetName).getEntityType().isOpenType();
        } catch (Exception e) {
            return false;
        }
    }

    protected Set<String> getColumnsDeclaredInConfig(String selectString) {
        Set<String> columnsSet = new HashSet<>();
        // Splits only on commas that are not followed by a closing parenthesis before any opening
        // one, so commas inside an option group are kept.
        String columns[] = selectString.split(",(?![^(]*\\))");
        // Cuts each part at its first "(" and trims it. For example, "Name,
        // Orders($select=Id,Total)" gives {"Name","Orders"}. The set also merges duplicates and
        // drops order.
        Arrays.stream(columns)
                .map(column -> column.contains("(")
                        ? column.substring(0, column.indexOf("("))
                        : column)
                .forEach(column -> columnsSet.add(column.trim()));
        return columnsSet;
    }

    private Schema.Type edmTypeToTalendType(EdmType type) {
        // A null kind throws NullPointerException; only PRIMITIVE kinds reach the primitive
        // mapping, and every other kind becomes STRING.
        if (Objects.requireNonNull(type.getKind()) == EdmTypeKind.PRIMITIVE) {
            return edmPrimitiveToRecordType(type);
        }
        return Schema.Type.STRING;
    }

}
