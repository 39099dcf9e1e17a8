/*
 * Runs the OData input and output components and their UI actions through a Host against an in-JVM
 * OData server. The server starts once for the class, and its root URL is shared by every test
 * through input(). The output test changes the server's Products rows and checks them through
 * SERVER.rows, while the input tests rely on the rows the server holds at start.
 */
package org.talend.components.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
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

import servers.odata.ODataServer;

/** The OData jobs through the host against the in-JVM OData service (Products 1-5, pages of 3). */
class ODataJobsTest {

    /**
     * A page size of 3 puts five products on two pages, so the paging tests expect a second
     * request through the next link.
     */
    private static final ODataServer SERVER = new ODataServer(3);

    private static String root;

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
     * Keys are dotted paths into the component configuration, and only the datastore root and the
     * entity set are required for a run.
     */
    private static Map<String, String> input(final String entitySet) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.dataset.datastore.rootUrl", root);
        props.put("configuration.dataset.entitySet", entitySet);
        return props;
    }

    /**
     * Throws ClassCastException if an output element is not a Record, which makes a wrong branch
     * content fail loudly.
     */
    private static List<String> names(final List<Object> records) {
        return records.stream().map(r -> ((Record) r).getString("Name")).collect(Collectors.toList());
    }

    /**
     * The filter keeps four of the five products, more than one page of 3, so the expected names
     * prove the second page was fetched. The count of 4 reflects the filter rather than all rows.
     */
    @Test
    void inputWithFilterReadsAllPagesAndCount() {
        final Map<String, String> props = input("Products");
        props.put("configuration.useFilter", "true");
        props.put("configuration.filterString", "Price gt 2 and ID le 5");
        props.put("configuration.dataset.customURLParameters[0].key", "$count");
        props.put("configuration.dataset.customURLParameters[0].value", "true");
        final Map<String, List<Object>> out = host.run("OData/Input", props, List.of());
        assertEquals(List.of("Bread", "Cheese", "Butter", "Jam"), names(out.get(Host.DEFAULT_BRANCH)));
        final Record bread = (Record) out.get(Host.DEFAULT_BRANCH).get(0);
        assertEquals(Schema.Type.DATETIME, bread.getSchema().getEntry("Released").getType());
        assertEquals(2.5, bread.getDouble("Price"));
        // The count arrives on the "$variables" branch as a map entry, separate from the records
        // on the default branch.
        assertEquals(4, ((Map<?, ?>) out.get("$variables").get(0)).get("@odata.count"));
    }

    @Test
    void inputOfMissingEntitySetFails() {
        // The check only needs the HTTP status 404 somewhere in the message, so the message
        // wording can change without breaking it.
        final RuntimeException error = assertThrows(RuntimeException.class, () -> host.run("OData/Input", input("Nope"), List.of()));
        assertTrue(String.valueOf(error.getMessage()).contains("404"), error.getMessage());
    }

    /** One entity by its key (typed from the metadata), and the raw pages with the next link found in the body. */
    @Test
    void inputByKeyAndRaw() {
        final Map<String, String> byKey = input("Products");
        byKey.put("configuration.useKey", "true");
        byKey.put("configuration.keyValue", "3");
        assertEquals(List.of("Cheese"), names(host.run("OData/Input", byKey, List.of()).get(Host.DEFAULT_BRANCH)));

        // In RAW mode each record is one page body. With $select=Name the first body must hold
        // names but no Price, and it must carry @odata.nextLink for the second page to be
        // requested.
        final Map<String, String> raw = input("Products");
        raw.put("configuration.returnType", "RAW");
        raw.put("configuration.useSelect", "true");
        raw.put("configuration.selectString", "Name");
        final List<Object> pages = host.run("OData/Input", raw, List.of()).get(Host.DEFAULT_BRANCH);
        assertEquals(2, pages.size());
        final String first = ((Record) pages.get(0)).getString("body");
        assertTrue(first.contains("\"Name\":\"Milk\"") && first.contains("@odata.nextLink") && !first.contains("Price"), first);
        assertTrue(((Record) pages.get(1)).getString("body").contains("\"Name\":\"Jam\""));
    }

    /**
     * The steps depend on one another: each reads row 10 as the previous step left it. PATCH keeps
     * Name while changing Price, REPLACE drops Price because the record omits it, and DELETE needs
     * only the key.
     */
    @Test
    void outputInsertsUpdatesAndDeletes() {
        final Map<String, String> props = input("Products");
        props.put("configuration.outputAction", "INSERT");
        host.run("OData/Output", props, host.records(new StringReader(
                "[{\"ID\":10,\"Name\":\"Tea\",\"Price\":5.5,\"InStock\":true,\"Released\":\"2024-04-01\"}]")));
        assertEquals("Tea", row(10).get("Name"));

        props.put("configuration.outputAction", "UPDATE");
        host.run("OData/Output", props, host.records(new StringReader("[{\"ID\":10,\"Price\":6.5}]")));
        assertEquals(6.5, row(10).get("Price"));
        assertEquals("Tea", row(10).get("Name"));

        props.put("configuration.updateType", "REPLACE");
        host.run("OData/Output", props, host.records(new StringReader("[{\"ID\":10,\"Name\":\"Green tea\"}]")));
        assertEquals("Green tea", row(10).get("Name"));
        assertEquals(null, row(10).get("Price"));

        props.put("configuration.outputAction", "DELETE");
        host.run("OData/Output", props, host.records(new StringReader("[{\"ID\":10}]")));
        assertTrue(SERVER.rows("Products").stream().noneMatch(r -> r.get("ID").equals(10)));
    }

    /**
     * orElseThrow makes a missing row fail the test at once, instead of giving null to the
     * assertion.
     */
    private static Map<String, Object> row(final int id) {
        return SERVER.rows("Products").stream().filter(r -> r.get("ID").equals(id)).findFirst().orElseThrow();
    }

    @Test
    void actions() {
        final SuggestionValues sets = (SuggestionValues) host.action("OData", "suggestions", "Entity_name_suggest",
                Map.of("datastore.rootUrl", root), null);
        assertEquals(List.of("Products"), sets.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));

        // The expected list fixes both the order and the types derived from the metadata, for
        // example the Released date becoming DATETIME.
        final Schema schema = (Schema) host.action("OData", "schema_extended", "Odata_dataset", input("Products"), null);
        assertEquals(List.of("ID:INT", "Name:STRING", "Price:DOUBLE", "InStock:BOOLEAN", "Released:DATETIME"),
                schema.getEntries().stream().map(e -> e.getName() + ":" + e.getType()).collect(Collectors.toList()));

        final SuggestionValues formats = (SuggestionValues) host.action("OData", "suggestions", "Raw_body_format_list", Map.of(), null);
        assertEquals(List.of("application/json", "application/xml"),
                formats.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));
    }
}
