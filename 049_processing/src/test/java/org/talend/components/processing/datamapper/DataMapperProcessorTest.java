package org.talend.components.processing.datamapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.runtime.host.Host;

class DataMapperProcessorTest {

    /**
     * Two records with a nested address and a numeric rating. The expected values below are
     * computed from them.
     */
    private static final String INPUT = "[{\"id\":\"1\",\"name\":\"Tom\",\"address\":{\"city\":\"NYC\"},\"rating\":5},"
            + "{\"id\":\"2\",\"name\":\"Ann\",\"address\":{\"city\":\"LA\"},\"rating\":3}]";

    private final Host host = new Host();

    /**
     * Pairs alternate key and value, and each key gets the "configuration." prefix. An odd count
     * runs past the end of the array.
     */
    private static Map<String, String> config(final String... pairs) {
        final Map<String, String> config = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            config.put("configuration." + pairs[i], pairs[i + 1]);
        }
        return config;
    }

    private List<Object> run(final Map<String, String> config) {
        // This is null, not an empty list, when nothing reaches the default branch.
        return host.run("ProcessingTacokit/DataMapper", config, host.records(new StringReader(INPUT))).get(Host.DEFAULT_BRANCH);
    }

    @Test
    void mapsRenamesCastsAndComputes() {
        // Worked numbers: Tom's rating 5 gives 5 * 10 + 1 = 51 and Ann's 3 gives 31. The id "1"
        // becomes the int 1 through the int output type. originalName becomes the raw name of the
        // field.
        final List<Object> out = run(config("ui[0].inputs[0].name", "name", "ui[0].output.name", "fullName",
                "ui[0].output.originalName", "Full Name", "ui[1].inputs[0].name", "rating", "ui[1].output.name", "score",
                "ui[1].expression", "rating * 10 + 1", "ui[2].inputs[0].name", "id", "ui[2].output.name", "id",
                "ui[2].output.type", "int", "ui[3].inputs[0].name", "address", "ui[3].output.name", "place",
                "ui[3].expression", "{ town = address.city }", "implicitCast", "true"));
        assertEquals(2, out.size());
        final Record tom = (Record) out.get(0);
        assertEquals("Tom", tom.getString("fullName"));
        assertEquals("Full Name", tom.getSchema().getEntry("fullName").getRawName());
        assertEquals(51, tom.getInt("score"));
        assertEquals(1, tom.getInt("id"));
        assertEquals("NYC", tom.getRecord("place").getString("town"));
        assertEquals(31, ((Record) out.get(1)).getInt("score"));
    }

    @Test
    void noUsableMappingPassesRecordsThrough() {
        // A mapping with no inputs is not usable, so records come out unchanged.
        assertEquals("Tom", ((Record) run(config("ui[0].output.name", "n")).get(0)).getString("name"));
    }

    @Test
    void syntaxErrorInExpressionIsReported() {
        final DataMapperProcessorException e = assertThrows(DataMapperProcessorException.class,
                () -> run(config("ui[0].inputs[0].name", "name", "ui[0].output.name", "n", "ui[0].expression", "rating *")));
        // The message must begin with the exact line and column of the error.
        assertTrue(e.getMessage().startsWith("Syntax error at line 1, column 19"), e.getMessage());
    }

    @Test
    void migratesFlatMappingsOfVersion2() {
        // Version 2 keys are flat: input becomes inputs[0].name, output becomes output.name and
        // outputType becomes output.type. The old keys are removed and expression stays as it is.
        final Map<String, String> migrated = host.migrate("ProcessingTacokit/DataMapper", 2,
                config("ui[0].input", "name", "ui[0].output", "fullName", "ui[0].outputType", "string",
                        "ui[1].expression", "rating * 2", "ui[1].input", "rating", "ui[1].output", "score"));
        assertEquals("name", migrated.get("configuration.ui[0].inputs[0].name"));
        assertEquals("string", migrated.get("configuration.ui[0].output.type"));
        assertEquals("score", migrated.get("configuration.ui[1].output.name"));
        assertFalse(migrated.containsKey("configuration.ui[1].input"));
        assertEquals("rating * 2", migrated.get("configuration.ui[1].expression"));
    }
}
