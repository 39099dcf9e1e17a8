/*
 * Runs the SAP ODataInput and ODataOutput components, the catalog suggestion actions and schema
 * discovery through a Host, against a SapGatewayServer started once for the class. The dataset()
 * method builds every option map from the root URL returned by start(). Its prefix argument lets
 * the same keys serve component runs ("configuration.dataset."), action parameters ("dataset.")
 * and the bare datastore (""). Output results are checked directly against the server's rows.
 */
package org.talend.components.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.runtime.host.Host;

import servers.odata.SapGatewayServer;

/** The SAP jobs through the host against the gateway stand-in (V4 Products 1-5, V2 SalesOrders 0500000001-0500001205). */
class SapJobsTest {

    /**
     * The username and password must match those that dataset() sends. The third argument matches
     * the 1205 sales orders the V2 input test counts.
     */
    private static final SapGatewayServer SERVER = new SapGatewayServer("developer", "secret", 1205);

    /**
     * Set only in start() and read by dataset(), so no option map can be built before the server
     * is up.
     */
    private static String root;

    /**
     * An instance field, so under JUnit's default per-method lifecycle each test gets its own
     * Host.
     */
    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        root = SERVER.start();
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    /**
     * For example, dataset("", "V2") yields keys such as "datastore.version" and "serviceV2.url".
     * The catalog path and the service differ by version.
     */
    private static Map<String, String> dataset(final String prefix, final String version) {
        final Map<String, String> props = new HashMap<>();
        props.put(prefix + "datastore.version", version);
        props.put(prefix + "datastore.rootUrl", root);
        props.put(prefix + "datastore.basicAuth.username", "developer");
        props.put(prefix + "datastore.basicAuth.password", "secret");
        props.put(prefix + "datastore.catalogService.path", "V4".equals(version)
                ? "/sap/opu/odata4/IWFND/config/default/iwfnd/catalog/0002" : "/sap/opu/odata/IWFND/CATALOGSERVICE");
        // Any version other than "V4" takes the V2 branch, which selects the SalesOrders entity
        // set.
        if ("V4".equals(version)) {
            props.put(prefix + "serviceV4.url", SapGatewayServer.V4_SERVICE_PATH);
            props.put(prefix + "entitySet", "Products");
        } else {
            props.put(prefix + "serviceV2.url", SapGatewayServer.V2_SERVICE_PATH);
            props.put(prefix + "entitySet", "SalesOrders");
        }
        return props;
    }

    /**
     * Casts each object to Record, so anything else in the list throws ClassCastException.
     */
    private static List<String> strings(final List<Object> records, final String field) {
        return records.stream().map(r -> ((Record) r).getString(field)).collect(Collectors.toList());
    }

    /**
     * Returns the suggestion ids in the order the action returned them.
     */
    private static List<String> ids(final Object suggestions) {
        return ((SuggestionValues) suggestions).getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList());
    }

    @Test
    void inputV4() {
        final Map<String, String> props = dataset("configuration.dataset.", "V4");
        props.put("configuration.useFilter", "true");
        // The filter is passed through as an OData filter expression. Four products pass it, in
        // the server's order.
        props.put("configuration.filterString", "Price gt 2 and ID le 5");
        final List<Object> out = host.run("SAP/ODataInput", props, List.of()).get(Host.DEFAULT_BRANCH);
        assertEquals(List.of("Bread", "Cheese", "Butter", "Jam"), strings(out, "Name"));
        // minimal metadata carries no types: the Edm.Date is typed from the entity type's metadata
        assertEquals("2024-01-05T00:00Z", ((Record) out.get(0)).getDateTime("Released").toString());
    }

    /** No key, $skip or $top: windows of 1000 until one comes short; with a key: one entity. */
    @Test
    void inputV2PagesAndKey() {
        final Map<String, String> props = dataset("configuration.dataset.", "V2");
        // 1205 orders arrive as windows of 1000 and 205; the short second window ends the paging.
        final List<Object> all = host.run("SAP/ODataInput", props, List.of()).get(Host.DEFAULT_BRANCH);
        assertEquals(1205, all.size());
        final Record first = (Record) all.get(0);
        // Index 1204 holds the last order, so the order of records is kept across windows.
        assertEquals("0500001205", ((Record) all.get(1204)).getString("OrderId"));
        // Amounts, quantities and timestamps come out typed as decimal, int and datetime, not as
        // strings.
        assertEquals(new BigDecimal("1.25"), first.getDecimal("GrossAmount"));
        assertEquals(2, first.getInt("Quantity"));
        assertEquals(Schema.Type.DATETIME, first.getSchema().getEntry("CreatedAt").getType());
        assertEquals("2024-01-01T01:00Z", first.getDateTime("CreatedAt").toString());

        props.put("configuration.useKey", "true");
        props.put("configuration.keyValue", "0500000007");
        // The whole result map is kept because the "$variables" branch is checked as well as the
        // default branch.
        final Map<String, List<Object>> one = host.run("SAP/ODataInput", props, List.of());
        assertEquals(List.of("Umbrella"), strings(one.get(Host.DEFAULT_BRANCH), "CustomerName"));
        // The first "$variables" entry is a map whose @odata.count is 1 for the single entity.
        assertEquals(1, ((Map<?, ?>) one.get("$variables").get(0)).get("@odata.count"));
    }

    /** RAW in Atom (Accept header of the dataset): one record per window of 1000; a user $top turns paging off. */
    @Test
    void inputV2Raw() {
        final Map<String, String> props = dataset("configuration.dataset.", "V2");
        // The Accept header from the dataset asks the server for Atom XML, and RAW emits one
        // record per response body.
        props.put("configuration.returnType", "RAW");
        props.put("configuration.dataset.headers[0].key", "Accept");
        props.put("configuration.dataset.headers[0].value", "application/atom+xml");
        final List<Object> pages = host.run("SAP/ODataInput", props, List.of()).get(Host.DEFAULT_BRANCH);
        assertEquals(2, pages.size());
        final String second = ((Record) pages.get(1)).getString("body");
        // 0500001001 is the 1001st order, the first of the second window, so each record holds
        // exactly one window.
        assertTrue(second.startsWith("<?xml") && second.contains("<d:OrderId>0500001001</d:OrderId>"), second);

        props.put("configuration.useTop", "true");
        props.put("configuration.topValue", "3");
        // With a $top of 3, only one request is made, giving one raw record.
        assertEquals(1, host.run("SAP/ODataInput", props, List.of()).get(Host.DEFAULT_BRANCH).size());
    }

    /** Insert, update and delete, each after the CSRF handshake; without the right password the handshake fails. */
    @Test
    void output() {
        final Map<String, String> props = dataset("configuration.dataset.", "V4");
        // INSERT of product 20. The product() helper then reads the row straight from the server.
        props.put("configuration.outputAction", "INSERT");
        host.run("SAP/ODataOutput", props, host.records(new StringReader(
                "[{\"ID\":20,\"Name\":\"Tea\",\"Price\":5.5,\"InStock\":true,\"Released\":\"2024-04-01\"}]")));
        assertEquals("Tea", product(20).get("Name"));

        props.put("configuration.outputAction", "UPDATE");
        // PATCH sends only Price, and the other fields of product 20 are left as they were.
        props.put("configuration.updateType", "PATCH");
        host.run("SAP/ODataOutput", props, host.records(new StringReader("[{\"ID\":20,\"Price\":6.5}]")));
        // assertEquals boxes 6.5 to a Double, so the stored Price must be a Double for equals to
        // match.
        assertEquals(6.5, product(20).get("Price"));

        props.put("configuration.outputAction", "DELETE");
        host.run("SAP/ODataOutput", props, host.records(new StringReader("[{\"ID\":20}]")));
        // Comparing with equals(20) relies on IDs being stored as Integer.
        assertTrue(SERVER.v4Rows("Products").stream().noneMatch(r -> r.get("ID").equals(20)));

        // The wrong password makes the CSRF token fetch fail before any write of product 21.
        // String.valueOf keeps the check from throwing on a null message.
        props.put("configuration.dataset.datastore.basicAuth.password", "wrong");
        final RuntimeException error = assertThrows(RuntimeException.class, () -> host.run("SAP/ODataOutput", props,
                host.records(new StringReader("[{\"ID\":21}]"))));
        assertTrue(String.valueOf(error.getMessage()).contains("The CSRF token can't be fetched."), error.getMessage());
    }

    /**
     * Returns the first server row with the given ID, or throws NoSuchElementException when there
     * is none.
     */
    private static Map<String, Object> product(final int id) {
        return SERVER.v4Rows("Products").stream().filter(r -> r.get("ID").equals(id)).findFirst().orElseThrow();
    }

    @Test
    void catalogActions() {
        final Map<String, String> store = dataset("", "V2");
        // With the empty prefix, removing every key outside "datastore." leaves exactly the
        // datastore options.
        store.keySet().removeIf(k -> !k.startsWith("datastore."));
        assertEquals("/sap/opu/odata/IWFND/CATALOGSERVICE",
                ((org.talend.components.sap.datastore.CatalogService) host.action("SAP", "update", "ACTION_GUESS_CATALOG_SERVICE_PATH",
                        store, null)).getPath());

        final Map<String, String> v2 = dataset("dataset.", "V2");
        // The trailing "*" is a wildcard on the author value.
        v2.put("dataset.serviceV2.serviceSearchCriteria.author", "DEV*");
        final SuggestionValues services = (SuggestionValues) host.action("SAP", "suggestions", "ACTION_SEARCH_SERVICES", v2, null);
        assertEquals(List.of(SapGatewayServer.V2_SERVICE_PATH), ids(services));
        // The label shows the service id and description, then its version and type in
        // parentheses.
        assertEquals("ZDEMO_SRV: Demo sales orders (Version: 1, Type: BEP)", services.getItems().iterator().next().getLabel());
        v2.put("dataset.serviceV2.serviceSearchCriteria.version", "3");
        // With version 3 added, the search finds no service and returns an empty list.
        assertEquals(List.of(), ids(host.action("SAP", "suggestions", "ACTION_SEARCH_SERVICES", v2, null)));
        assertEquals(List.of("SalesOrders"), ids(host.action("SAP", "suggestions", "ACTION_SELECT_ENTITY_SET", v2, null)));

        final Map<String, String> v4 = dataset("dataset.", "V4");
        final SuggestionValues groups = (SuggestionValues) host.action("SAP", "suggestions", "ACTION_SEARCH_API_GROUPS", v4, null);
        // With no criteria, both groups are listed, with their service counts of 1 and 0.
        assertEquals(List.of("Demo products (Services: 1)", "ZHR_GRP: HR (Services: 0)"),
                groups.getItems().stream().map(SuggestionValues.Item::getLabel).collect(Collectors.toList()));
        // The leading "*" matches any text before "products".
        v4.put("dataset.serviceV4.apiGroupSearchCriteria.description", "*products");
        assertEquals(List.of("ZDEMO_GRP"), ids(host.action("SAP", "suggestions", "ACTION_SEARCH_API_GROUPS", v4, null)));
        v4.put("dataset.serviceV4.apiGroupId", "ZDEMO_GRP");
        assertEquals(List.of(SapGatewayServer.V4_SERVICE_PATH), ids(host.action("SAP", "suggestions", "ACTION_SELECT_SERVICE_V4", v4, null)));
        v4.put("dataset.serviceV4.apiGroupId", "NOPE");
        final RuntimeException error = assertThrows(RuntimeException.class,
                () -> host.action("SAP", "suggestions", "ACTION_SELECT_SERVICE_V4", v4, null));
        assertTrue(String.valueOf(error.getMessage()).contains("The API group \"NOPE\" does not exist."), error.getMessage());
        // The entity-set listing still works while apiGroupId is "NOPE", because serviceV4.url is
        // still set by dataset().
        assertEquals(List.of("Products"), ids(host.action("SAP", "suggestions", "ACTION_SELECT_ENTITY_SET", v4, null)));
    }

    @Test
    void discoverSchema() {
        final Map<String, String> props = dataset("configuration.dataset.", "V2");
        props.put("configuration.useSelect", "true");
        props.put("configuration.selectString", "OrderId,GrossAmount,CreatedAt");
        // Only the three selected columns appear, in select order, each with its type.
        final Schema schema = (Schema) host.action("SAP", "schema_extended", "SapOdataDataset", props, null);
        assertEquals(List.of("OrderId:STRING", "GrossAmount:DECIMAL", "CreatedAt:DATETIME"),
                schema.getEntries().stream().map(e -> e.getName() + ":" + e.getType()).collect(Collectors.toList()));
    }
}
