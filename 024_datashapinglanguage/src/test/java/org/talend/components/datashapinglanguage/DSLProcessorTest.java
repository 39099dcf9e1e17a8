/*
 * Runs the Dsl/DSL processor through a Host on small JSON inputs and checks the records it puts on
 * the default branch. The tests cover renaming, nesting and computing fields, passing records
 * through with the default script, iterating a nested array with a filter, and reporting syntax
 * errors.
 */
package org.talend.components.datashapinglanguage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.components.tckdsl.DSLProcessorException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.runtime.host.Host;

class DSLProcessorTest {

    /**
     * Two customers, Tom rated 5 and Ann rated 2, each with a nested address.
     */
    private static final String CUSTOMERS = "[{\"id\":\"1\",\"name\":\"Tom\",\"address\":{\"street\":\"201 Main St.\",\"city\":\"NYC\"},\"rating\":5},"
            + "{\"id\":\"2\",\"name\":\"Ann\",\"address\":{\"street\":\"5 Elm Rd\",\"city\":\"LA\"},\"rating\":2}]";

    private final Host host = new Host();

    /**
     * A null script leaves dslCode unset, so the component's default script applies.
     */
    private List<Object> run(final String script, final String json) {
        final Map<String, String> config = new HashMap<>();
        if (script != null) {
            config.put("configuration.dslCode", script);
        }
        return host.run("Dsl/DSL", config, host.records(new StringReader(json))).get(Host.DEFAULT_BRANCH);
    }

    @Test
    void renamesNestsAndComputes() {
        final List<Object> out = run("SELECT { fullName = name, location = { city = address.city, "
                + "line = concatWith(', ', address.street, address.city) }, score = rating * 2 }", CUSTOMERS);
        assertEquals(2, out.size());
        final Record tom = (Record) out.get(0);
        assertEquals("Tom", tom.getString("fullName"));
        assertEquals("201 Main St., NYC", tom.getRecord("location").getString("line"));
        assertEquals(10, tom.getInt("score"));
        assertEquals("LA", ((Record) out.get(1)).getRecord("location").getString("city"));
    }

    @Test
    void defaultScriptIsOnlyACommentSoRecordsPassThrough() {
        final List<Object> out = run(null, CUSTOMERS);
        assertEquals("Tom", ((Record) out.get(0)).getString("name"));
        assertEquals(2, out.size());
    }

    @Test
    void fromWhereGivesOneRecordPerMatchingItem() {
        // FROM walks the customer array of the single input record, and WHERE rating > 2 keeps Tom
        // (5) but not Ann (2).
        final List<Object> out = run("FROM customer WHERE rating > 2 SELECT { name = name }",
                "[{\"customer\":" + CUSTOMERS + "}]");
        assertEquals(1, out.size());
        assertEquals("Tom", ((Record) out.get(0)).getString("name"));
    }

    @Test
    void syntaxErrorIsReportedWithItsPlace() {
        final DSLProcessorException e = assertThrows(DSLProcessorException.class, () -> run("SELECT { a = rating * }", CUSTOMERS));
        // Column 23 is the closing brace, where the operand after * was expected.
        assertTrue(e.getMessage().contains("line 1, column 23"), e.getMessage());
    }
}
