// Part of the OData service stand-in (see ODataServer): reads, creates, updates and deletes the entities of the
// in-memory entity sets. $filter is evaluated by FilterEvaluator; $count counts the filtered entities; $skip/$top
// apply before server paging ($skiptoken = offset, pageSize entities per page, a next link while more remain).
package servers.odata;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;

class EntitySetProcessor implements EntityCollectionProcessor, EntityProcessor {

    private final ODataServer server;

    private OData odata;

    private ServiceMetadata metadata;

    EntitySetProcessor(final ODataServer server) {
        this.server = server;
    }

    @Override
    public void init(final OData odata, final ServiceMetadata metadata) {
        this.odata = odata;
        this.metadata = metadata;
    }

    @Override
    public void readEntityCollection(final ODataRequest request, final ODataResponse response, final UriInfo uriInfo,
            final ContentType format) throws ODataApplicationException, ODataLibraryException {
        final EdmEntitySet set = entitySet(uriInfo);
        List<Entity> entities = server.entities(set.getName());
        // Only $filter, $count, $skip, $top and $skiptoken are applied in this stub; $orderby is
        // ignored, so entities come in store order, unlike an OData service, which sorts the
        // result by $orderby.
        if (uriInfo.getFilterOption() != null) {
            final FilterEvaluator filter = new FilterEvaluator(uriInfo.getFilterOption().getExpression());
            entities = entities.stream().filter(filter::matches).collect(Collectors.toList());
        }
        final int count = entities.size();
        if (uriInfo.getSkipOption() != null) {
            entities = entities.subList(Math.min(uriInfo.getSkipOption().getValue(), entities.size()), entities.size());
        }
        if (uriInfo.getTopOption() != null) {
            entities = entities.subList(0, Math.min(uriInfo.getTopOption().getValue(), entities.size()));
        }
        final int start = uriInfo.getSkipTokenOption() == null ? 0 : Integer.parseInt(uriInfo.getSkipTokenOption().getValue());
        final int end = Math.min(start + server.pageSize(), entities.size());
        final EntityCollection page = new EntityCollection();
        page.getEntities().addAll(entities.subList(Math.min(start, end), end));
        final boolean withCount = uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue();
        if (withCount) {
            page.setCount(count);
        }
        if (end < entities.size()) {
            final String query = request.getRawQueryPath() == null ? ""
                    : java.util.Arrays.stream(request.getRawQueryPath().split("&")).filter(p -> !p.startsWith("$skiptoken=")
                            && !p.startsWith("%24skiptoken=")).map(p -> p + "&").collect(Collectors.joining());
            page.setNext(URI.create(request.getRawBaseUri() + request.getRawODataPath() + "?" + query + "$skiptoken=" + end));
        }
        final EdmEntityType type = set.getEntityType();
        final ContextURL context = ContextURL.with().entitySet(set)
                .selectList(odata.createUriHelper().buildContextURLSelectList(type, null, uriInfo.getSelectOption())).build();
        response.setContent(odata.createSerializer(format).entityCollection(metadata, type, page,
                EntityCollectionSerializerOptions.with().contextURL(context).id(request.getRawBaseUri() + "/" + set.getName())
                        .count(uriInfo.getCountOption()).select(uriInfo.getSelectOption()).build()).getContent());
        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
    }

    @Override
    public void readEntity(final ODataRequest request, final ODataResponse response, final UriInfo uriInfo, final ContentType format)
            throws ODataApplicationException, ODataLibraryException {
        final EdmEntitySet set = entitySet(uriInfo);
        writeEntity(response, set, find(set, uriInfo), format, HttpStatusCode.OK);
    }

    @Override
    public void createEntity(final ODataRequest request, final ODataResponse response, final UriInfo uriInfo,
            final ContentType requestFormat, final ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
        final EdmEntitySet set = entitySet(uriInfo);
        final EdmEntityType type = set.getEntityType();
        final Entity entity = odata.createDeserializer(requestFormat, metadata).entity(request.getBody(), type).getEntity();
        final String keyName = type.getKeyPredicateNames().get(0);
        final Property key = entity.getProperty(keyName);
        if (key == null || key.getValue() == null) {
            final int next = server.entities(set.getName()).stream().mapToInt(e -> ((Number) e.getProperty(keyName).getValue()).intValue())
                    .max().orElse(0) + 1;
            entity.getProperties().removeIf(p -> p.getName().equals(keyName));
            entity.getProperties().add(0, new Property(null, keyName, org.apache.olingo.commons.api.data.ValueType.PRIMITIVE, next));
        }
        final String keyText = text(type, keyName, entity.getProperty(keyName).getValue());
        if (server.entities(set.getName()).stream().anyMatch(e -> keyText.equals(text(type, keyName, e.getProperty(keyName).getValue())))) {
            throw new ODataApplicationException("An entity with the key " + keyText + " exists", HttpStatusCode.CONFLICT.getStatusCode(),
                    Locale.ROOT);
        }
        entity.setId(URI.create(set.getName() + "(" + keyText + ")"));
        server.add(set.getName(), entity);
        writeEntity(response, set, entity, responseFormat, HttpStatusCode.CREATED);
    }

    @Override
    public void updateEntity(final ODataRequest request, final ODataResponse response, final UriInfo uriInfo,
            final ContentType requestFormat, final ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
        final EdmEntitySet set = entitySet(uriInfo);
        final EdmEntityType type = set.getEntityType();
        final Entity existing = find(set, uriInfo);
        final Entity changes = odata.createDeserializer(requestFormat, metadata).entity(request.getBody(), type).getEntity();
        final List<String> keys = type.getKeyPredicateNames();
        synchronized (server) {
            for (final String name : type.getPropertyNames()) {
                if (keys.contains(name)) {
                    continue;
                }
                final Property change = changes.getProperty(name);
                if (change != null || request.getMethod() == HttpMethod.PUT) {
                    existing.getProperties().removeIf(p -> p.getName().equals(name));
                    existing.getProperties().add(change != null ? change
                            : new Property(null, name, org.apache.olingo.commons.api.data.ValueType.PRIMITIVE, null));
                }
            }
        }
        // The response is always 204 with no body in this stub, even when the request sends
        // Prefer: return=representation; an OData service that honors that preference replies 200
        // with the updated entity.
        response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }

    @Override
    public void deleteEntity(final ODataRequest request, final ODataResponse response, final UriInfo uriInfo)
            throws ODataApplicationException, ODataLibraryException {
        final EdmEntitySet set = entitySet(uriInfo);
        server.remove(set.getName(), find(set, uriInfo));
        response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }

    private void writeEntity(final ODataResponse response, final EdmEntitySet set, final Entity entity, final ContentType format,
            final HttpStatusCode status) throws ODataLibraryException {
        final ContextURL context = ContextURL.with().entitySet(set).suffix(ContextURL.Suffix.ENTITY).build();
        response.setContent(odata.createSerializer(format).entity(metadata, set.getEntityType(), entity,
                EntitySerializerOptions.with().contextURL(context).build()).getContent());
        response.setStatusCode(status.getStatusCode());
        response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
    }

    private static EdmEntitySet entitySet(final UriInfo uriInfo) throws ODataApplicationException {
        // Only a single entity-set segment, with or without a key, is served in this stub; paths
        // such as Set/$count or Set(1)/Name get 501 here.
        if (uriInfo.getUriResourceParts().size() != 1 || !(uriInfo.getUriResourceParts().get(0) instanceof UriResourceEntitySet)) {
            throw new ODataApplicationException("Only entity sets and their entities are served", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                    Locale.ROOT);
        }
        return ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet();
    }

    /** The entity the key predicates name; 404 when none. */
    private Entity find(final EdmEntitySet set, final UriInfo uriInfo) throws ODataApplicationException {
        final List<UriParameter> predicates = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getKeyPredicates();
        final EdmEntityType type = set.getEntityType();
        return server.entities(set.getName()).stream().filter(e -> predicates.stream().allMatch(k -> {
            final EdmPrimitiveType keyType = (EdmPrimitiveType) type.getProperty(k.getName()).getType();
            try {
                return Objects.equals(keyType.fromUriLiteral(k.getText()), text(type, k.getName(), e.getProperty(k.getName()).getValue()));
            } catch (final EdmPrimitiveTypeException ex) {
                return false;
            }
        })).findFirst().orElseThrow(() -> new ODataApplicationException("No entity " + set.getName() + " with this key",
                HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ROOT));
    }

    private static String text(final EdmEntityType type, final String property, final Object value) {
        final EdmProperty edmProperty = (EdmProperty) type.getProperty(property);
        try {
            return ((EdmPrimitiveType) edmProperty.getType()).valueToString(value, true, null, null, null, true);
        } catch (final EdmPrimitiveTypeException e) {
            return String.valueOf(value);
        }
    }
}
