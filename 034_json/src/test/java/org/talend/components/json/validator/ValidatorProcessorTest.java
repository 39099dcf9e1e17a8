/*
 * Drives the JSON/Validator processor end to end through a shared Host with flat option maps. The
 * JSON schemas are read from the /schemas/ test resource directory. config builds the common
 * single-column setup, where column "doc" is both in the output schema and mapped to a schema
 * file, and extra option pairs can be added. run feeds inline JSON records to the processor, and
 * count reads how many records a branch received. The tests cover routing valid and invalid rows,
 * choosing the draft, decoding the schema file, and which failures stop the run instead of
 * rejecting a row.
 */
package org.talend.components.json.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.runtime.host.Host;

class ValidatorProcessorTest {

    private static final Host HOST = new Host();

    private static String path(final String schema) {
        // Resolves the resource directory to a filesystem path, so schema files can be given as
        // plain paths or, prefixed with "file:", as URLs.
        return ValidatorProcessorTest.class.getResource("/schemas/").getPath() + schema;
    }

    /** One mapped column "doc" validated against the given schema, plus extra option pairs. */
    private static Map<String, String> config(final String schema, final String... extra) {
        final Map<String, String> config = new HashMap<>();
        config.put("configuration.schema[0].label", "doc");
        config.put("configuration.schema[0].talendType", "id_String");
        config.put("configuration.columnMappingParams[0].key", "doc");
        config.put("configuration.columnMappingParams[0].value", path(schema));
        // The extra arguments are read as key, value pairs. An odd count would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extra.length; i += 2) {
            config.put(extra[i], extra[i + 1]);
        }
        return config;
    }

    private static Map<String, List<Object>> run(final Map<String, String> config, final String json) {
        return HOST.run("JSON/Validator", config, HOST.records(new StringReader(json)));
    }

    private static int count(final Map<String, List<Object>> out, final String branch) {
        // getOrDefault covers a branch that received nothing and so may be missing from the result
        // map.
        return out.getOrDefault(branch, List.of()).size();
    }

    @Test
    void validatesRowsAndRoutesInvalidOnesToReject() {
        // Only id and person are in the output schema. tags is mapped for validation but is not
        // part of the schema.
        final Map<String, String> config = new HashMap<>();
        config.put("configuration.schema[0].label", "id");
        config.put("configuration.schema[0].talendType", "id_Integer");
        config.put("configuration.schema[1].label", "person");
        config.put("configuration.schema[1].talendType", "id_String");
        config.put("configuration.columnMappingParams[0].key", "person");
        config.put("configuration.columnMappingParams[0].value", path("person.json"));
        config.put("configuration.columnMappingParams[1].key", "tags");
        // a URL, not a plain path
        config.put("configuration.columnMappingParams[1].value", "file:" + path("tags.json"));
        // Row 1 is fully valid. Row 2 fails on age -1, and row 3 fails on a format check and on
        // its tags. Row 4's text cannot be parsed, and row 5's person is null, which is reported
        // as blank input.
        final Map<String, List<Object>> out = run(config, "["
                + "{\"id\":1,\"person\":\"{\\\"name\\\":\\\"Ann\\\",\\\"age\\\":30,\\\"email\\\":\\\"ann@x.org\\\"}\",\"tags\":\"[\\\"a\\\"]\"},"
                + "{\"id\":2,\"person\":\"{\\\"name\\\":\\\"Bob\\\",\\\"age\\\":-1}\",\"tags\":\"[]\"},"
                + "{\"id\":3,\"person\":\"{\\\"name\\\":\\\"Cy\\\",\\\"age\\\":3,\\\"email\\\":\\\"nomail\\\"}\",\"tags\":\"[\\\"a\\\",\\\"b\\\",\\\"c\\\"]\"},"
                + "{\"id\":4,\"person\":\"{broken\",\"tags\":\"[]\"},"
                + "{\"id\":5,\"person\":null,\"tags\":\"[]\"}]");

        final Record valid = (Record) out.get(Host.DEFAULT_BRANCH).get(0);
        assertEquals(1, count(out, Host.DEFAULT_BRANCH));
        // projected on the configured schema: "tags" is dropped
        assertEquals(List.of("id", "person"), valid.getSchema().getEntries().stream().map(e -> e.getName())
                .collect(Collectors.toList()));
        assertEquals(1, valid.getInt("id"));

        // The rejects arrive in input order, which lets the test index them by position below.
        final List<Record> rejects = out.get("reject").stream().map(Record.class::cast).collect(Collectors.toList());
        assertEquals(List.of(2, 3, 4, 5), rejects.stream().map(r -> r.getInt("id")).collect(Collectors.toList()));
        // The ExecutionResult column holds JSON text whose top-level object wraps the same key
        // again.
        final JSONObject bob = new JSONObject(rejects.get(0).getString("ExecutionResult")).getJSONObject("ExecutionResult");
        assertEquals("Invalid", bob.getString("Status"));
        final JSONObject violation = bob.getJSONArray("Validations").getJSONObject(0).getJSONArray("Violations").getJSONObject(0);
        assertEquals("minimum", violation.getString("ErrorType"));
        assertEquals("$.age", violation.getString("ElementLocation"));
        assertEquals("-1", violation.getString("ElementValue"));
        // both columns fail for row 3: a format assertion and the URL-loaded draft-7 schema
        final String cy = rejects.get(1).getString("ExecutionResult");
        assertTrue(cy.contains("\"ErrorType\":\"format\"") && cy.contains("\"ErrorType\":\"maxItems\""), cy);
        assertTrue(rejects.get(2).getString("ExecutionResult").contains("Fail to parse"));
        assertTrue(rejects.get(3).getString("ExecutionResult").contains("the input json is blank"));
    }

    @Test
    void draftComesFromSchemaThenSettingElseFailsClearly() {
        // Under the V4 setting one of the two rows passes and the other is rejected, as the counts
        // below check.
        final String rows = "[{\"doc\":\"{\\\"n\\\":10}\"},{\"doc\":\"{\\\"n\\\":9}\"}]";
        // no $schema: the 2020-12 default cannot read draft-4's boolean exclusiveMaximum
        assertTrue(assertThrows(IllegalStateException.class, () -> run(config("v4.json"), rows)).getMessage()
                .contains("does not declare a \"$schema\""));
        // The draft is applied only with setSchemaVersion set to true together with schemaVersion.
        final Map<String, List<Object>> out = run(config("v4.json", "configuration.setSchemaVersion", "true",
                "configuration.schemaVersion", "V4"), rows);
        assertEquals(1, count(out, Host.DEFAULT_BRANCH));
        assertEquals(1, count(out, "reject"));
        // A $schema the validator cannot map to a known draft also stops the run with an
        // IllegalStateException.
        assertTrue(assertThrows(IllegalStateException.class, () -> run(config("badtag.json"), rows)).getMessage()
                .contains("invalid or unrecognized"));
    }

    @Test
    void schemaIsReadWithTheConfiguredEncoding() {
        // The row's value contains an accented character. Read with the default encoding the
        // schema rejects it; read as ISO_8859_15, or as the custom ISO-8859-1, it accepts it.
        final String rows = "[{\"doc\":\"\\\"caf\u00e9\\\"\"}]";
        assertEquals(1, count(run(config("latin.json"), rows), "reject"));
        assertEquals(1, count(run(config("latin.json", "configuration.encoding", "ISO_8859_15"), rows), Host.DEFAULT_BRANCH));
        assertEquals(1, count(run(config("latin.json", "configuration.encoding", "OTHER", "configuration.customEncoding",
                "ISO-8859-1"), rows), Host.DEFAULT_BRANCH));
        // An unknown custom charset name stops the run with a ComponentException instead of
        // falling back to a default.
        assertTrue(assertThrows(ComponentException.class, () -> run(config("latin.json", "configuration.encoding", "OTHER",
                "configuration.customEncoding", "no-such-charset"), rows)).getMessage().contains("Encoding not supported"));
    }

    @Test
    void schemaErrorsAlwaysStopAndBadRowsStopOnlyWithDieOnError() {
        final String broken = "[{\"doc\":\"{broken\"}]";
        final String fine = "[{\"doc\":\"{}\"}]";
        // A schema file that is missing or not JSON stops the run even though dieOnError is not
        // set.
        assertTrue(assertThrows(ComponentException.class, () -> run(config("missing.json"), fine)).getMessage()
                .contains("file doesn't exist"));
        assertTrue(assertThrows(ComponentException.class, () -> run(config("notjson.json"), fine)).getMessage()
                .contains("is not valid JSON"));
        // An unparsable row only goes to reject, unless dieOnError is true, in which case the same
        // row makes the run throw.
        assertEquals(1, count(run(config("v4.json", "configuration.setSchemaVersion", "true",
                "configuration.schemaVersion", "V4"), broken), "reject"));
        assertThrows(RuntimeException.class, () -> run(config("v4.json", "configuration.setSchemaVersion", "true",
                "configuration.schemaVersion", "V4", "configuration.dieOnError", "true"), broken));
    }
}
