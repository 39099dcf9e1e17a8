/*
 * Backs the design-time UI of an SAP OData component: it suggests a catalog service path, searches
 * the gateway catalog for V4 API groups and V2 services, lists the services of one V4 group and
 * the entity sets of a dataset, and discovers input schemas through the generic OData UI service.
 * Each catalog search checks the datastore's root URL and catalog path, builds an OData URI with
 * an optional $filter made from user criteria, and sends a raw JSON request. It then parses the
 * body with the shared ObjectMapper and turns the results into labelled suggestion items. A
 * leading or trailing asterisk in a criterion acts as a wildcard and becomes an OData string
 * function.
 */
package org.talend.components.sap.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmEntityContainer;
import org.apache.olingo.commons.api.edm.EdmNamed;
import org.apache.olingo.commons.api.format.ContentType;
import org.talend.components.http.service.UIService;
import org.talend.components.odata.runtime.input.ODataInputConfiguration;
import org.talend.components.odata.service.ODataUIService;
import org.talend.components.sap.catalog.V2Service;
import org.talend.components.sap.catalog.V2ServiceResponse;
import org.talend.components.sap.catalog.V4ApiGroup;
import org.talend.components.sap.catalog.V4ApiGroupResponse;
import org.talend.components.sap.catalog.V4DefaultSystem;
import org.talend.components.sap.catalog.V4Service;
import org.talend.components.sap.dataset.ApiGroupSearchCriteria;
import org.talend.components.sap.dataset.SapOdataDataset;
import org.talend.components.sap.dataset.ServiceSearchCriteria;
import org.talend.components.sap.datastore.CatalogService;
import org.talend.components.sap.datastore.SapOdataDatastore;
import org.talend.components.sap.datastore.Version;
import org.talend.components.sap.input.SapOdataInputConfig;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;
import org.talend.sdk.component.api.service.update.Update;

@Service
public class SapOdataUIService extends UIService {

    /**
     * Action id of the suggestion that lists raw body formats, used by supportedFormatList.
     */
    public static final String RAW_BODY_FORMAT_LIST = "RAW_BODY_FORMAT_LIST";

    /**
     * Shared by all three catalog searches; the constructor makes it lenient so catalog payloads
     * may carry fields the catalog classes do not map.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Only V4 selects the odata4 catalog; any other value, null included, falls through to the V2
     * catalog path.
     */
    public static String getCatalogServicePath(Version version) {
        if (version == Version.V4) {
            return "/sap/opu/odata4/IWFND/config/default/iwfnd/catalog/0002";
        } else {
            return "/sap/opu/odata/IWFND/CATALOGSERVICE";
        }
    }

    public SapOdataUIService() {
        // Without this, Jackson would throw on the first response property that the catalog
        // response classes lack.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Service
    private SapOdataService service;

    @Service
    private ODataUIService uiService;

    @DiscoverSchemaExtended("SapOdataDataset")
    public Schema discoverInputSchema(@Option("configuration") SapOdataInputConfig source) {
        ODataInputConfiguration target = new ODataInputConfiguration();
        target.setDataset(SapOdataService.convertDataset(source.getDataset()));
        target.setUseExpand(source.isUseExpand());
        target.setExpandString(source.getExpandString());
        target.setUseSelect(source.isUseSelect());
        target.setSelectString(source.getSelectString());
        target.setReturnType(source.getReturnType());
        return uiService.discoverInputSchema(target);
    }

    @Service
    private I18n i18n;

    @Update("ACTION_GUESS_CATALOG_SERVICE_PATH")
    public CatalogService guessCatalogServicePath(SapOdataDatastore datastore) {
        if (StringUtils.isBlank(datastore.getRootUrl())) {
            throw new IllegalArgumentException(i18n.errorRootUrlIsBlank());
        }
        String path = getCatalogServicePath(datastore.getVersion());
        CatalogService catalogService = new CatalogService();
        catalogService.setPath(path);
        return catalogService;
    }

    @Suggestions("ACTION_SEARCH_API_GROUPS")
    public SuggestionValues searchApiGroups(SapOdataDataset dataset) {
        SapOdataDatastore datastore = dataset.getDatastore();
        if (StringUtils.isBlank(datastore.getRootUrl())) {
            throw new IllegalArgumentException(i18n.errorRootUrlIsBlank());
        }
        if (StringUtils.isBlank(datastore.getCatalogService().getPath())) {
            throw new IllegalArgumentException(i18n.errorCatalogServicePathIsBlank());
        }

        ODataClient client = service.createClient(datastore);
        // ServiceGroups?$expand=DefaultSystem($expand=Services)&$filter=startswith(GroupId,'IW_FNDGW') and contains(Description,'sales')
        URIBuilder uriBuilder = client
                .newURIBuilder(datastore.getRootUrl() + datastore.getCatalogService().getPath())
                .appendEntitySetSegment("ServiceGroups")
                .expand("DefaultSystem($expand=Services)");
        // The criteria may produce no condition at all, in which case the filter is empty and no
        // $filter option is added.
        String filter = buildApiGroupSearchFilter(dataset.getServiceV4().getApiGroupSearchCriteria());
        if (!filter.isEmpty()) {
            uriBuilder = uriBuilder.filter(filter);
        }
        java.net.URI uri = uriBuilder.build();

        ODataRawRequest req = client
                .getRetrieveRequestFactory()
                .getRawRequest(uri);
        // JSON is requested so the raw body can be read by Jackson into V4ApiGroupResponse.
        req.setAccept(ContentType.APPLICATION_JSON.toContentTypeString());

        // Declared outside the try so the finally block can close it even when parsing fails; it
        // stays null if execute throws, hence the null check.
        ODataRawResponse res = null;
        V4ApiGroupResponse v4ApiGroupResponse;
        try {
            res = req.execute();
            try (InputStreamReader reader = new InputStreamReader(res.getRawResponse(), StandardCharsets.UTF_8)) {
                v4ApiGroupResponse = objectMapper.readValue(reader, V4ApiGroupResponse.class);
            }
        } catch (IOException e) {
            // Read or parse failures and client error responses from the server are wrapped with
            // different messages so the user can tell them apart.
            throw new ComponentException(i18n.errorReadingApiGroups(), e);
        } catch (ODataClientErrorException e) {
            throw new ComponentException(i18n.errorSearchingApiGroups(), e);
        } finally {
            if (res != null) {
                res.close();
            }
        }

        List<V4ApiGroup> apiGroups = v4ApiGroupResponse.getValue();
        ArrayList<SuggestionValues.Item> items = new ArrayList<>(apiGroups.size());
        for (V4ApiGroup apiGroup : apiGroups) {
            // The group id is the value stored in the dataset and later used by selectServiceV4 to
            // look the group up again.
            items.add(new SuggestionValues.Item(apiGroup.getId(), labelV4ApiGroup(apiGroup)));
        }

        // The false flag marks the result as not cacheable, since it depends on the current search
        // criteria.
        return new SuggestionValues(false, items);
    }

    @Suggestions("ACTION_SEARCH_SERVICES")
    public SuggestionValues searchServices(SapOdataDataset dataset) {
        SapOdataDatastore datastore = dataset.getDatastore();
        if (StringUtils.isBlank(datastore.getRootUrl())) {
            throw new IllegalArgumentException(i18n.errorRootUrlIsBlank());
        }
        if (StringUtils.isBlank(datastore.getCatalogService().getPath())) {
            throw new IllegalArgumentException(i18n.errorCatalogServicePathIsBlank());
        }

        // The V2 catalog is reached by appending the ";v=2/ServiceCollection" segment to the
        // catalog path, and $format=json is added to the query as well as the Accept header.
        ODataClient client = service.createClient(dataset.getDatastore());
        // ServiceCollection?$filter=((Author%20eq%20%27SAP%27))%20and%20((ID%20eq%20%27IW_FND%27))
        URIBuilder uriBuilder = client
                .newURIBuilder(datastore.getRootUrl() + datastore.getCatalogService().getPath() + ";v=2/ServiceCollection")
                .format("json");
        // Builds a conjunction of up to five conditions; an empty string means every service in
        // the collection is requested.
        String filter = buildServiceSearchFilter(dataset.getServiceV2().getServiceSearchCriteria());
        if (!filter.isEmpty()) {
            uriBuilder = uriBuilder.filter(filter);
        }
        java.net.URI uri = uriBuilder.build();

        ODataRawRequest req = client
                .getRetrieveRequestFactory()
                .getRawRequest(uri);
        req.setAccept(ContentType.APPLICATION_JSON.toContentTypeString());

        ODataRawResponse res = null;
        V2ServiceResponse v2ServiceResponse;
        try {
            res = req.execute();
            try (InputStreamReader reader = new InputStreamReader(res.getRawResponse(), StandardCharsets.UTF_8)) {
                v2ServiceResponse = objectMapper.readValue(reader, V2ServiceResponse.class);
            }
        } catch (IOException e) {
            throw new ComponentException(i18n.errorReadingV2Services(), e);
        } catch (ODataClientErrorException e) {
            throw new ComponentException(i18n.errorSearchingV2Services(), e);
        } finally {
            if (res != null) {
                res.close();
            }
        }

        // A V2 body without its data wrapper or result list yields an empty suggestion list rather
        // than an error.
        if (v2ServiceResponse.getData() == null || v2ServiceResponse.getData().getResults() == null) {
            return new SuggestionValues(false, List.of());
        }

        List<V2Service> v2Services = v2ServiceResponse.getData().getResults();
        ArrayList<SuggestionValues.Item> items = new ArrayList<>(v2Services.size());
        for (V2Service v2Service : v2Services) {
            // Conform to the use of V4 service returning relative path so removing host
            String url = v2Service.getUrl().replace(datastore.getRootUrl(), "");
            items.add(new SuggestionValues.Item(url, labelV2Service(v2Service)));
        }

        return new SuggestionValues(false, items);
    }

    @Suggestions("ACTION_SELECT_ENTITY_SET")
    public SuggestionValues selectEntitySet(SapOdataDataset dataset) {
        // Reads the service metadata for the dataset; every entity set name is offered as both
        // value and label, so an empty container gives an empty list.
        Edm edm = service.readEdm(dataset);
        EdmEntityContainer container = edm.getEntityContainer();
        if (container == null) {
            throw new ComponentException(i18n.errorEdmEntityContainerIsNull());
        }
        List<SuggestionValues.Item> items = container.getEntitySets()
                .stream()
                .map(EdmNamed::getName)
                .map(name -> new SuggestionValues.Item(name, name))
                .collect(Collectors.toList());
        return new SuggestionValues(false, items);
    }

    @Suggestions("ACTION_SELECT_SERVICE_V4")
    public SuggestionValues selectServiceV4(SapOdataDataset dataset) {
        SapOdataDatastore datastore = dataset.getDatastore();
        if (StringUtils.isBlank(datastore.getRootUrl())) {
            throw new IllegalArgumentException(i18n.errorRootUrlIsBlank());
        }
        if (StringUtils.isBlank(datastore.getCatalogService().getPath())) {
            throw new IllegalArgumentException(i18n.errorCatalogServicePathIsBlank());
        }
        // The group id must already be set, typically by choosing an item returned from
        // searchApiGroups.
        String apiGroupId = dataset.getServiceV4().getApiGroupId();
        if (StringUtils.isBlank(apiGroupId)) {
            throw new IllegalArgumentException(i18n.errorGroupIdIsBlank());
        }

        ODataClient client = service.createClient(dataset.getDatastore());
        // ServiceGroups?$expand=DefaultSystem($expand=Services)&$filter=GroupId eq 'SEPM_REP'
        URIBuilder uriBuilder = client
                .newURIBuilder(datastore.getRootUrl() + datastore.getCatalogService().getPath())
                .appendEntitySetSegment("ServiceGroups")
                .expand("DefaultSystem($expand=Services)");
        // Reuses the group filter with only the id set, so a plain id "SEPM_REP" gives "GroupId eq
        // 'SEPM_REP'", while an id with asterisks turns into a startswith, endswith or contains
        // match.
        ApiGroupSearchCriteria criteria = new ApiGroupSearchCriteria();
        criteria.setId(apiGroupId);
        String filter = buildApiGroupSearchFilter(criteria);
        if (!filter.isEmpty()) {
            uriBuilder = uriBuilder.filter(filter);
        }
        java.net.URI uri = uriBuilder.build();

        ODataRawRequest req = client
                .getRetrieveRequestFactory()
                .getRawRequest(uri);
        req.setAccept(ContentType.APPLICATION_JSON.toContentTypeString());

        ODataRawResponse res = null;
        V4ApiGroupResponse v4ApiGroupResponse;
        try {
            res = req.execute();
            try (InputStreamReader reader = new InputStreamReader(res.getRawResponse(), StandardCharsets.UTF_8)) {
                v4ApiGroupResponse = objectMapper.readValue(reader, V4ApiGroupResponse.class);
            }
        } catch (IOException e) {
            throw new ComponentException(i18n.errorReadingApiGroups(), e);
        } catch (ODataClientErrorException e) {
            throw new ComponentException(i18n.errorSearchingApiGroups(), e);
        } finally {
            if (res != null) {
                res.close();
            }
        }

        List<V4ApiGroup> apiGroups = v4ApiGroupResponse.getValue();
        if (apiGroups.isEmpty()) {
            throw new ComponentException(i18n.errorApiGroupDoesNotExist(apiGroupId));
        }
        // Only the first returned group is read; if a wildcard id matched several groups, the
        // others are ignored.
        V4DefaultSystem defaultSystem = apiGroups.get(0).getDefaultSystem();
        // A group without a default system, or a default system without a service list, has
        // nothing to offer and returns an empty list.
        if (defaultSystem == null) {
            return new SuggestionValues(false, List.of());
        }

        List<V4Service> services = defaultSystem.getServices();
        if (services == null) {
            return new SuggestionValues(false, List.of());
        }
        ArrayList<SuggestionValues.Item> items = new ArrayList<>(services.size());
        for (V4Service v4Service : services) {
            String url = v4Service.getUrl();
            // strip the query string from the service URL
            int index = url.indexOf('?');
            // For example, "/srv/0001?sap-client=100" becomes "/srv/0001"; a URL without '?' is
            // kept unchanged.
            if (index != -1) {
                url = url.substring(0, index);
            }
            items.add(new SuggestionValues.Item(url, labelV4Service(v4Service)));
        }

        return new SuggestionValues(false, items);
    }

    @Suggestions(RAW_BODY_FORMAT_LIST)
    public SuggestionValues supportedFormatList() {
        List<SuggestionValues.Item> supportedFormats = new ArrayList<>();
        // Each format's content type string is used both as stored value and as label.
        supportedFormats.add(new SuggestionValues.Item(ContentType.APPLICATION_JSON.toContentTypeString(), ContentType.APPLICATION_JSON.toContentTypeString()));
        supportedFormats.add(new SuggestionValues.Item(ContentType.APPLICATION_XML.toContentTypeString(), ContentType.APPLICATION_XML.toContentTypeString()));

        // True marks this fixed list as cacheable, unlike the catalog searches.
        return new SuggestionValues(true, supportedFormats);
    }

    /**
     * Null conditions are dropped before joining, so with description "*sales*" and id "IW_FND*"
     * the result is "contains(Description,'sales') and startswith(GroupId,'IW_FND')", and with
     * neither set it is an empty string.
     */
    protected String buildApiGroupSearchFilter(ApiGroupSearchCriteria criteria) {
        return Stream
                .of(
                        buildV4Filter("Description", criteria.getDescription()),
                        buildV4Filter("GroupId", criteria.getId()))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" and "));
    }

    /**
     * Conditions keep this fixed order and are joined with " and "; which buildV2Filter overload
     * runs depends on the type each criteria getter returns.
     */
    protected String buildServiceSearchFilter(ServiceSearchCriteria criteria) {
        return Stream
                .of(
                        buildV2Filter("Author", criteria.getAuthor()),
                        buildV2Filter("ID", criteria.getId()),
                        buildV2Filter("Description", criteria.getDescription()),
                        buildV2Filter("ServiceType", criteria.getType()),
                        buildV2Filter("TechnicalServiceVersion", criteria.getVersion()))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" and "));
    }

    /**
     * V2 rules: "SAP" gives "Author eq 'SAP'", "IW*" gives "startswith(ID,'IW')", "*_SRV" gives
     * "endswith(ID,'_SRV')", and "*sales*" gives "substringof('sales',Description)", which takes
     * the needle first and the property second. Null, blank, "*" and "**" yield null, meaning no
     * condition; an asterisk elsewhere in the value stays a literal character.
     */
    protected String buildV2Filter(String name, String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        boolean wildcardStart = value.startsWith("*");
        // The lone-asterisk and double-asterisk checks run before any substring call so that a
        // pattern never collapses to an empty match string.
        if (value.length() == 1 && wildcardStart) {
            return null;
        } else {
            boolean wildcardEnd = value.endsWith("*");
            if (value.length() == 2 && wildcardStart && wildcardEnd) {
                return null;
            } else if (wildcardStart && wildcardEnd) {
                return String.format("substringof('%s',%s)", quote(value.substring(1, value.length() - 1)), name);
            } else if (wildcardStart) {
                return String.format("endswith(%s,'%s')", name, quote(value.substring(1)));
            } else if (wildcardEnd) {
                return String.format("startswith(%s,'%s')", name, quote(value.substring(0, value.length() - 1)));
            }
            return String.format("%s eq '%s'", name, quote(value));
        }
    }

    protected String buildV2Filter(String name, Integer value) {
        if (value == null) {
            return null;
        }

        // Numbers are compared without quotes, so a version of 2 gives "TechnicalServiceVersion eq
        // 2".
        return String.format("%s eq %d", name, value);
    }

    /**
     * Follows the same wildcard rules as buildV2Filter, but a value wrapped in asterisks uses the
     * V4 form "contains(Description,'sales')" with the property first.
     */
    protected String buildV4Filter(String name, String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        boolean wildcardStart = value.startsWith("*");
        if (value.length() == 1 && wildcardStart) {
            return null;
        } else {
            boolean wildcardEnd = value.endsWith("*");
            if (value.length() == 2 && wildcardStart && wildcardEnd) {
                return null;
            } else if (wildcardStart && wildcardEnd) {
                return String.format("contains(%s,'%s')", name, quote(value.substring(1, value.length() - 1)));
            } else if (wildcardStart) {
                return String.format("endswith(%s,'%s')", name, quote(value.substring(1)));
            } else if (wildcardEnd) {
                return String.format("startswith(%s,'%s')", name, quote(value.substring(0, value.length() - 1)));
            }
            return String.format("%s eq '%s'", name, quote(value));
        }
    }

    /**
     * The label shows a service count, which is zero when the default system or its service list
     * is missing. For example, id "G1" with description "Ab" gives "G1: Ab (Services: 3)", a blank
     * description gives "G1 (Services: 3)", and a description of five or more characters replaces
     * the id.
     */
    private String labelV4ApiGroup(V4ApiGroup apiGroup) {
        int serviceCount = 0;
        V4DefaultSystem defaultSystem = apiGroup.getDefaultSystem();
        if (defaultSystem != null && defaultSystem.getServices() != null) {
            serviceCount = defaultSystem.getServices().size();
        }
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isBlank(apiGroup.getDescription())) {
            sb.append(apiGroup.getId());
        } else if (apiGroup.getDescription().length() < 5) {
            // description too short on its own, prefix it with the id
            sb.append(apiGroup.getId());
            sb.append(": ");
            sb.append(apiGroup.getDescription());
        } else {
            sb.append(apiGroup.getDescription());
        }
        sb.append(" (Services: ");
        sb.append(serviceCount);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Produces labels such as "ID: description (Version: 1, Type: T)"; the description and type
     * parts are left out when blank, but the version is always appended.
     */
    private String labelV2Service(V2Service service) {
        StringBuilder sb = new StringBuilder();
        sb.append(service.getId());
        if (StringUtils.isNotBlank(service.getDescription())) {
            sb.append(": ");
            sb.append(service.getDescription());
        }
        sb.append(" (Version: ");
        sb.append(service.getVersion());
        if (StringUtils.isNotBlank(service.getType())) {
            sb.append(", Type: ");
            sb.append(service.getType());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Uses the same layout as labelV2Service, applied to a V4 catalog service.
     */
    private String labelV4Service(V4Service service) {
        StringBuilder sb = new StringBuilder();
        sb.append(service.getId());
        if (StringUtils.isNotBlank(service.getDescription())) {
            sb.append(": ");
            sb.append(service.getDescription());
        }
        sb.append(" (Version: ");
        sb.append(service.getVersion());
        if (StringUtils.isNotBlank(service.getType())) {
            sb.append(", Type: ");
            sb.append(service.getType());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Doubles single quotes so a value can sit inside an OData string literal; "O'Neil" becomes
     * "O''Neil".
     */
    private String quote(String value) {
        return value.replace("'", "''");
    }

}
