/*
 * Runs the DataQualityRules family end to end against a local RulesServer. The tests refresh a
 * rule version, build the rule table, run the QTC processor over sample records and check its
 * output branches. They also cover the health check, rule suggestions, zone list, reject schema
 * and migration actions. The server and the temp-directory system properties are set up once
 * before all tests. Every action that reads rules gets its version string from a refresh done
 * first.
 */
package org.talend.components.dataqualityrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.components.dataqualityrule.processor.RuleContent;
import org.talend.components.dataqualityrule.processor.RuleVersion;
import org.talend.components.dataqualityrule.processor.SelectRule;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Values;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.rules.RulesServer;

class DataqualityRuleTest {

    /**
     * The server is created with this token, so datastores carrying any other token fail the
     * health check.
     */
    private static final String TOKEN = "rules-token";

    private static RulesServer server;

    private static String url;

    /**
     * JUnit makes a new test instance per test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = new RulesServer(TOKEN);
        // The returned base address is what every datastore map points at.
        url = server.start();
        // downloaded rules jars and the Maven repository they are uploaded to
        System.setProperty("talend.component.manager.m2.repository", dir.resolve("m2").toString());
        System.setProperty("talend.library.path", dir.resolve("lib").toString());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Copied into a HashMap because callers add keys afterwards, and the map from Map.of cannot be
     * changed.
     */
    private static Map<String, String> datastore(final String prefix, final String token) {
        return new HashMap<>(Map.of(prefix + "url", url, prefix + "token", token, prefix + "isTest", "true"));
    }

    /**
     * Calls updateRuleVersion and passes the previous version's string, timestamp and response
     * hash, so the action can tell whether the rules changed since then.
     */
    private RuleVersion refresh(final RuleVersion previous) {
        final Map<String, String> props = datastore("datastore.", TOKEN);
        // With no previous version, the version is sent as an empty string and no timestamp or
        // hash is passed.
        props.put("self.version", previous == null ? "" : previous.getVersion());
        if (previous != null) {
            props.put("self.timestampValue", String.valueOf(previous.getTimestampValue()));
            props.put("self.responseHashCode", previous.getResponseHashCode());
        }
        return (RuleVersion) host.action("DataQualityRules", "update", "updateRuleVersion", props, null);
    }

    @Test
    void refreshMapAndValidate() {
        final RuleVersion version = refresh(null);
        // The version string ends with its timestamp in parentheses; for example, a timestamp of
        // 42 gives a version ending in "(42)".
        assertTrue(version.getVersion().endsWith("(" + version.getTimestampValue() + ")"));
        // unchanged rules: the server answers 304 and the version stays
        final RuleVersion again = refresh(version);
        assertEquals(version.getVersion(), again.getVersion());

        // Rule names are picked by id. The table joins their display names with a comma, in list
        // order, and lists one content per rule.
        final SelectRule table = (SelectRule) host.action("DataQualityRules", "update", "updateMeTable",
                Map.of("self.ruleList[0].ruleName", "r-adult", "self.ruleList[1].ruleName", "r-email",
                        "ruleVersion.version", version.getVersion()), null);
        assertEquals("Adult,Email format", table.getRuleName());
        assertEquals(List.of("age", "email"), table.getRuleContents().stream().map(RuleContent::getRuleVariable).toList());

        // The processor reads its datastore under the configuration.dataset prefix, so the same
        // keys are nested there.
        final Map<String, String> props = datastore("configuration.dataset.datastore.", TOKEN);
        final String select = "configuration.dataset.configuration.selectRule.";
        props.put("configuration.dataset.datastore.ruleVersion.version", version.getVersion());
        props.put(select + "ruleList[0].ruleName", "r-adult");
        props.put(select + "ruleList[1].ruleName", "r-email");
        // Binds each rule variable to an input column: age reads years and email reads mail.
        for (int i = 0; i < 2; i++) {
            final RuleContent content = table.getRuleContents().get(i);
            props.put(select + "ruleContents[" + i + "].ruleVariable", content.getRuleVariable());
            props.put(select + "ruleContents[" + i + "].ruleId", content.getRuleId());
            props.put(select + "ruleContents[" + i + "].inputColumn", i == 0 ? "years" : "mail");
        }
        final List<Record> input = host.records(new StringReader("[{\"id\":1,\"years\":30,\"mail\":\"ann@mail.com\"},"
                + "{\"id\":2,\"years\":15,\"mail\":\"bob@mail.com\"},{\"id\":3,\"years\":40,\"mail\":\"no-mail\"},"
                + "{\"id\":4,\"years\":\"\",\"mail\":\"\"},{\"id\":5,\"years\":\"\",\"mail\":\"eve@mail.org\"}]"));
        // Results are keyed by branch name, and __default__ is the main output.
        final Map<String, List<Object>> out = host.run("DataQualityRules/QTC", props, input);
        // Record 1 passes both rules. Record 5 has an empty years and a valid mail, yet still
        // passes. Record 4, with both inputs empty, goes to Not_Applicable. Records 2 (age 15) and
        // 3 (bad mail) are rejected.
        assertEquals(List.of(1, 5), ids(out.get("__default__")));
        assertEquals(List.of(4), ids(out.get("Not_Applicable")));
        assertEquals(List.of(2, 3), ids(out.get("reject")));
        // A rejected record carries a per-rule status as JSON: record 2 fails Adult on years but
        // passes Email format on mail.
        assertEquals("[{\"FieldNames\":[\"years\"],\"ruleName\":\"Adult\",\"status\":\"INVALID\"},"
                + "{\"FieldNames\":[\"mail\"],\"ruleName\":\"Email format\",\"status\":\"VALID\"}]",
                ((Record) out.get("reject").get(0)).getString("INVALID_STATUS"));

        // a rule the version does not hold stops the run before any record
        props.put(select + "ruleList[1].ruleName", "r-gone");
        // props is changed in place, so this run differs from the first only by the second rule
        // id.
        assertThrows(RuntimeException.class, () -> host.run("DataQualityRules/QTC", props, input));

        final SuggestionValues suggestions = (SuggestionValues) host.action("DataQualityRules", "suggestions", "gussRuleList",
                Map.of("ruleVersion.version", version.getVersion()), null);
        // Each suggestion label is the display name followed by the rule id in parentheses.
        assertEquals(List.of("Adult(r-adult)", "Email format(r-email)"),
                suggestions.getItems().stream().map(SuggestionValues.Item::getLabel).toList());
    }

    private static List<Object> ids(final List<Object> records) {
        // Each id is boxed to Object, so the result can be compared element by element with
        // List.of of Integers.
        return records.stream().map(r -> (Object) ((Record) r).getInt("id")).collect(Collectors.toList());
    }

    @Test
    void healthCheck() {
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) host.action("DataQualityRules", "healthcheck",
                "dataStroeHealthCheck", datastore("datastore.", TOKEN), null)).getStatus());
        // The same address with a wrong token gives KO.
        assertEquals(HealthCheckStatus.Status.KO, ((HealthCheckStatus) host.action("DataQualityRules", "healthcheck",
                "dataStroeHealthCheck", datastore("datastore.", "wrong"), null)).getStatus());
        // outside test mode only non-local https addresses are accepted
        final Map<String, String> live = datastore("datastore.", TOKEN);
        live.put("datastore.isTest", "false");
        // The address and token that gave OK above give KO once test mode is off.
        assertEquals(HealthCheckStatus.Status.KO, ((HealthCheckStatus) host.action("DataQualityRules", "healthcheck",
                "dataStroeHealthCheck", live, null)).getStatus());
    }

    @Test
    void zonesAndRejectSchema() {
        final Values zones = (Values) host.action("DataQualityRules", "dynamic_values", "zoneIdList", Map.of(), null);
        // A zone's label starts with its offset; UTC gets "UTC+00:00-".
        assertTrue(zones.getItems().stream().anyMatch(item -> "UTC".equals(item.getId()) && item.getLabel().startsWith("UTC+00:00-")));
        final Schema reject = (Schema) host.action("DataQualityRules", "schema_extended", "DQRuleFixColumn", Map.of("branch", "reject"), null);
        // The reject branch schema adds only the INVALID_STATUS column.
        assertEquals(List.of("INVALID_STATUS"), reject.getEntries().stream().map(Schema.Entry::getName).toList());
    }

    @Test
    void migrateSingleRule() {
        final String p = "configuration.dataset.configuration.selectRule.";
        final Map<String, String> v1 = datastore("configuration.dataset.datastore.", TOKEN);
        // A version is refreshed first, so the configuration points at rules the server holds.
        v1.put("configuration.dataset.datastore.ruleVersion.version", refresh(null).getVersion());
        // Version 1 stores one rule in flat form: ruleList holds the "name(id)" label, next to a
        // single rule name and content.
        v1.putAll(Map.of(p + "ruleList", "Adult(r-adult)", p + "ruleName", "Adult", p + "ruleContents[0].ruleVariable", "age",
                p + "ruleContents[0].inputColumn", "years"));
        final Map<String, String> migrated = host.migrate("DataQualityRules/QTC", 1, v1);
        // Migration moves the label into the first list element and takes the id inside the
        // parentheses as the content's rule id.
        assertEquals("Adult(r-adult)", migrated.get(p + "ruleList[0].ruleName"));
        assertEquals("r-adult", migrated.get(p + "ruleContents[0].ruleId"));
        final Map<String, List<Object>> out = host.run("DataQualityRules/QTC", migrated,
                host.records(new StringReader("[{\"id\":1,\"years\":30},{\"id\":2,\"years\":15},{\"id\":3,\"years\":\"\"}]")));
        // With only Adult bound: age 30 passes, 15 is rejected, and an empty value goes to
        // Not_Applicable.
        assertEquals(List.of(1), ids(out.get("__default__")));
        assertEquals(List.of(2), ids(out.get("reject")));
        assertEquals(List.of(3), ids(out.get("Not_Applicable")));
    }
}
