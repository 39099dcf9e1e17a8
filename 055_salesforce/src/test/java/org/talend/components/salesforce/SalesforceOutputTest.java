package org.talend.components.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.runtime.host.Host;

import servers.salesforce.SalesforceServer;

class SalesforceOutputTest {

    /**
     * One server is shared by all tests, so records inserted by one test remain visible to the
     * later ones.
     */
    private static SalesforceServer server;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        // The server expects the password with the token appended ("pw" + "TOKEN"), while run()
        // sends them as separate password and securityKey values.
        server = new SalesforceServer().user("dev@example.com", "pwTOKEN");
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * extra holds key/value pairs in alternating order. Its values override or extend the base
     * configuration.
     */
    private Map<String, List<Object>> run(final String module, final String action, final String json, final String... extra) {
        // Map.of is immutable, so it is copied into a HashMap before the extras are put into it.
        final Map<String, String> props = new HashMap<>(Map.of("configuration.dataset.datastore.connectionConfig.authType", "Basic",
                "configuration.dataset.datastore.connectionConfig.endpointConfig.endpoint", server.loginUrl(),
                "configuration.dataset.datastore.connectionConfig.basicConnection.userName", "dev@example.com",
                "configuration.dataset.datastore.connectionConfig.basicConnection.password", "pw",
                "configuration.dataset.datastore.connectionConfig.basicConnection.securityKey", "TOKEN",
                "configuration.dataset.moduleName", module, "configuration.outputAction", action));
        // An odd number of extras throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        // The result maps each branch name to the objects emitted on it.
        return host.run("Salesforce/Output", props, host.records(new StringReader(json)));
    }

    /**
     * Fails unless the branch holds exactly one record. A branch that is missing from the map
     * throws NullPointerException instead.
     */
    private static Record one(final Map<String, List<Object>> out, final String branch) {
        assertEquals(1, out.get(branch).size(), branch + ": " + out);
        return (Record) out.get(branch).get(0);
    }

    /**
     * batchMode false with retrieveInsertId true makes the MAIN record carry salesforce_id, which
     * the callers use as the Account Id.
     */
    private String insertAccount(final String name, final String extId) {
        return one(run("Account", "INSERT", "[{\"Name\":\"" + name + "\",\"ExtId__c\":\"" + extId + "\"}]", "configuration.batchMode",
                "false", "configuration.retrieveInsertId", "true"), "MAIN").getString("salesforce_id");
    }

    /**
     * Returns null when no stored record has that Id.
     */
    private Map<String, String> stored(final String module, final String id) {
        return server.records(module).stream().filter(r -> r.get("Id").equals(id)).findFirst().orElse(null);
    }

    @Test
    void insert() {
        // The third row has no Name, so it is the one expected on REJECT.
        final Map<String, List<Object>> out = run("Account", "INSERT", "[{\"Name\":\"Acme\",\"NumberOfEmployees\":12,\"IsActive__c\":true,"
                + "\"Since__c\":\"2020-02-03\"},{\"Name\":\"Globex\",\"AnnualRevenue\":10.5},{\"AccountNumber\":\"no name\"}]");
        assertEquals(2, out.get("MAIN").size());
        final Record rejected = one(out, "REJECT");
        assertEquals("REQUIRED_FIELD_MISSING", rejected.getString("errorCode"));
        assertEquals("Name", rejected.getString("errorFields"));
        assertEquals("no name", rejected.getString("AccountNumber"));
        // NB_LINE counts every input row: 2 successes + 1 reject = 3.
        assertEquals(Map.of("NB_SUCCESS", 2, "NB_REJECT", 1, "NB_LINE", 3), out.get("$variables").get(0));
        final Map<String, String> acme = server.records("Account").stream().filter(r -> "Acme".equals(r.get("Name"))).findFirst().get();
        // The server stores values as strings, so the number 12 is read back as "12".
        assertEquals("12", acme.get("NumberOfEmployees"));
        assertEquals("2020-02-03", acme.get("Since__c"));
    }

    @Test
    void upsertWithRejectLog(@TempDir final Path dir) throws Exception {
        final String id = insertAccount("Old", "U-1");
        final Path log = dir.resolve("rejects.txt");
        // U-1 already exists and so is updated, U-2 is created, and U-3 has a 41-character
        // AccountNumber that the test expects to be rejected.
        final Map<String, List<Object>> out = run("Account", "UPSERT", "[{\"ExtId__c\":\"U-1\",\"Name\":\"Renamed\"},"
                + "{\"ExtId__c\":\"U-2\",\"Name\":\"New\"},{\"ExtId__c\":\"U-3\",\"Name\":\"Bad\",\"AccountNumber\":\""
                + "x".repeat(41) + "\"}]", "configuration.upsertKeyColumn", "ExtId__c", "configuration.batchMode", "false",
                "configuration.retrieveInsertId", "true", "configuration.logFileName", log.toString());
        final Record updated = (Record) out.get("MAIN").get(0);
        assertEquals(id, updated.getString("salesforce_id"));
        assertEquals("updated", updated.getString("salesforce_upsert_status"));
        assertEquals("created", ((Record) out.get("MAIN").get(1)).getString("salesforce_upsert_status"));
        assertEquals("Renamed", stored("Account", id).get("Name"));
        assertEquals("STRING_TOO_LONG", one(out, "REJECT").getString("errorCode"));
        // The reject log names the failed row by its upsert key value.
        final String text = Files.readString(log);
        assertTrue(text.contains("RowKey: U-3") && text.contains("STRING_TOO_LONG"), text);
    }

    @Test
    void updateClearsEmptyFieldsUnlessIgnoreNull() {
        final String id = insertAccount("Upd", "P-1");
        run("Account", "UPDATE", "[{\"Id\":\"" + id + "\",\"Industry\":\"Energy\",\"AccountNumber\":\"A1\"}]");
        // With ignoreNull true, the empty Industry is skipped, so "Energy" stays.
        run("Account", "UPDATE", "[{\"Id\":\"" + id + "\",\"Industry\":\"\"}]", "configuration.ignoreNull", "true");
        assertEquals("Energy", stored("Account", id).get("Industry"));
        // Without ignoreNull, the empty Industry clears the field, while AccountNumber, absent
        // from the row, keeps "A1". The second row's Id matches no stored record.
        final Map<String, List<Object>> out = run("Account", "UPDATE", "[{\"Id\":\"" + id + "\",\"Industry\":\"\",\"Name\":\"Upd2\"},"
                + "{\"Id\":\"001999999999999AAA\",\"Name\":\"Ghost\"}]");
        assertNull(stored("Account", id).get("Industry"));
        assertEquals("Upd2", stored("Account", id).get("Name"));
        assertEquals("A1", stored("Account", id).get("AccountNumber"));
        assertEquals("ENTITY_IS_DELETED", one(out, "REJECT").getString("errorCode"));
    }

    @Test
    void deletePairsResultsWithTheRecordsSent() {
        final String id = insertAccount("Doomed", "D-1");
        // The null-Id row is expected on neither branch. That leaves exactly one MAIN and one
        // REJECT record, and each must carry the Id of its own input row.
        final Map<String, List<Object>> out = run("Account", "DELETE", "[{\"Id\":null},{\"Id\":\"" + id + "\"},{\"Id\":\"bogus\"}]");
        assertEquals(id, one(out, "MAIN").getString("Id"));
        assertEquals("bogus", one(out, "REJECT").getString("Id"));
        assertNull(stored("Account", id));
    }

    @Test
    void upsertSetsRelationshipThroughExternalIdAndConfiguredColumns() {
        final String account = insertAccount("Parent", "R-1");
        // The schema labels limit the columns that are sent. The relation entry resolves the
        // Company value through Account.ExtId__c and writes the matching Account Id into
        // AccountId.
        final String[] columns = { "configuration.upsertKeyColumn", "ExtId__c", "configuration.dataset.schema[0].label", "ExtId__c",
                "configuration.dataset.schema[1].label", "LastName", "configuration.dataset.schema[2].label", "Company",
                "configuration.upsertRelationTable[0].columnName", "Company",
                "configuration.upsertRelationTable[0].lookupFieldName", "AccountId",
                "configuration.upsertRelationTable[0].lookupRelationshipFieldName", "Account",
                "configuration.upsertRelationTable[0].lookupFieldModuleName", "Account",
                "configuration.upsertRelationTable[0].lookupFieldExternalIdName", "ExtId__c" };
        // Email is no configured column: it is left out
        Map<String, List<Object>> out = run("Contact", "UPSERT", "[{\"ExtId__c\":\"C-1\",\"LastName\":\"Doe\",\"Company\":\"R-1\","
                + "\"Email\":\"not an address\"},{\"ExtId__c\":\"C-2\",\"LastName\":\"Roe\",\"Company\":\"R-404\"}]", columns);
        // C-2 refers to R-404, which matches no Account, so it is rejected with that key in its
        // message.
        assertEquals(1, out.get("MAIN").size());
        assertTrue(one(out, "REJECT").getString("errorMessage").contains("R-404"));
        final Map<String, String> contact = server.records("Contact").stream().filter(r -> "C-1".equals(r.get("ExtId__c"))).findFirst()
                .get();
        assertEquals(account, contact.get("AccountId"));
        assertNull(contact.get("Email"));
        // an empty relation column clears the lookup field
        run("Contact", "UPSERT", "[{\"ExtId__c\":\"C-1\",\"LastName\":\"Doe\",\"Company\":\"\"}]", columns);
        // Upserting C-1 again with an empty Company removes the AccountId set earlier.
        assertNull(stored("Contact", contact.get("Id")).get("AccountId"));
    }
}
