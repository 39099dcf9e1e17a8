/*
 * Runs the Kudu input, output, health check and metadata actions through a component Host against
 * a loopback address where nothing listens. Each test asserts the error message and, where
 * present, the KuduException cause that its path reports. RecordToKuduRow is also tested directly
 * on a Kudu PartialRow. The dead address is found once before all tests, and props builds each
 * test's configuration from it.
 */
package org.talend.components.kudu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.ColumnTypeAttributes;
import org.apache.kudu.Type;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.PartialRow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.kudu.service.I18n;
import org.talend.components.kudu.service.RecordToKuduRow;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

/**
 * No Kudu cluster runs on this machine (the mini-cluster binaries are served for x86_64 only): the jobs run
 * through the host up to the client's call to a master address where nothing listens.
 */
class KuduTest {

    /**
     * Loopback host and port that was free when closedPort ran; every configuration built by props
     * points its master addresses here.
     */
    private static String closed;

    private final Host host = new Host();

    @BeforeAll
    static void closedPort() throws Exception {
        // Binding port 0 lets the system pick a free port, and the socket is closed when the block
        // ends, so later connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Base datastore and table properties under the given prefix, plus extra key/value pairs read
     * two at a time. extra must have an even length, or extra[i + 1] throws
     * ArrayIndexOutOfBoundsException. An extra key equal to a base key replaces its value.
     */
    private static Map<String, String> props(final String prefix, final String... extra) {
        final Map<String, String> props = new HashMap<>(Map.of(prefix + "datastore.masterAddresses", closed,
                prefix + "datastore.operationTimeout", "800", prefix + "tableName", "people"));
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        return props;
    }

    @Test
    void inputFailsWithTheClientCauseWhenNoMasterAnswers() {
        // The input needs only one schema column; the client's connection failure comes back
        // wrapped in the component's own message.
        final ComponentException e = assertThrows(ComponentException.class,
                () -> host.run("Kudu/Input", props("configuration.dataset.", "configuration.dataset.schema[0]", "name"), List.of()));
        assertEquals("Cannot retrieve the records.", e.getMessage());
        assertInstanceOf(KuduException.class, e.getCause());
    }

    @Test
    void outputOpensNothingForAnEmptyGroupAndFailsOnRecords() {
        // An empty input list yields no outputs and no exception, while the two records of the
        // second run make the output reach the client and fail.
        assertTrue(host.run("Kudu/Output", props("configuration.dataset."), List.of()).isEmpty());
        final List<Record> rows = host.records(new StringReader("[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]"));
        final ComponentException e = assertThrows(ComponentException.class,
                () -> host.run("Kudu/Output", props("configuration.dataset.", "configuration.keyColumns[0]", "id"), rows));
        assertInstanceOf(KuduException.class, e.getCause());
    }

    @Test
    void healthCheckIsKoWithoutAddressesOrWithoutMaster() {
        // An empty address list gets its own comment, distinct from the one for an unreachable
        // master; these actions take unprefixed datastore keys, hence props("").
        final HealthCheckStatus empty = (HealthCheckStatus) host.action("Kudu", "healthcheck", "HEALTH_CHECK_KUDU_DATASTORE",
                Map.of("datastore.masterAddresses", ""), null);
        assertEquals(HealthCheckStatus.Status.KO, empty.getStatus());
        assertEquals("The master addresses are empty.", empty.getComment());
        final HealthCheckStatus down = (HealthCheckStatus) host.action("Kudu", "healthcheck", "HEALTH_CHECK_KUDU_DATASTORE",
                props(""), null);
        assertEquals(HealthCheckStatus.Status.KO, down.getStatus());
        assertEquals("Cannot connect to the Kudu cluster.", down.getComment());
    }

    @Test
    void metadataActionsReportTheConnectionFailure() {
        // Each row gives the action type, the action id and the key prefix it expects: schema
        // discovery takes dataset-prefixed keys, while the suggestions take the dataset keys bare.
        // The action id is passed as the assertion message, so a failure names the action.
        for (String[] action : new String[][] { { "schema", "KUDU_DISCOVER_SCHEMA", "dataset." },
                { "suggestions", "ACTION_FETCH_TABLE_NAMES", "" }, { "suggestions", "ACTION_FETCH_COLUMN_NAMES", "" } }) {
            final ComponentException e = assertThrows(ComponentException.class,
                    () -> host.action("Kudu", action[0], action[1], props(action[2]), null), action[1]);
            assertEquals("Cannot connect to the Kudu cluster.", e.getMessage());
        }
    }

    @Test
    void recordValuesAreConvertedByColumnTypeAndUnsupportedPairsRejected() throws Exception {
        final RecordToKuduRow converter = new RecordToKuduRow();
        // The converter is built with new, so nothing injects its i18n field. Reflection sets a
        // proxy that turns each message call into the method name followed by its argument list,
        // which makes the converter's message arguments visible to the assertions.
        final Field field = RecordToKuduRow.class.getDeclaredField("i18n");
        field.setAccessible(true);
        field.set(converter, Proxy.newProxyInstance(I18n.class.getClassLoader(), new Class<?>[] { I18n.class },
                (proxy, method, args) -> method.getName() + List.of(args)));
        // The columns are nullable so the null case can be checked; the DECIMAL column has
        // precision 10 and scale 2.
        final PartialRow row = new org.apache.kudu.Schema(List.of(
                new ColumnSchema.ColumnSchemaBuilder("small", Type.INT16).nullable(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("amount", Type.DECIMAL).nullable(true)
                        .typeAttributes(new ColumnTypeAttributes.ColumnTypeAttributesBuilder().precision(10).scale(2).build()).build(),
                new ColumnSchema.ColumnSchemaBuilder("at", Type.UNIXTIME_MICROS).nullable(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("doc", Type.STRING).nullable(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("gone", Type.STRING).nullable(true).build())).newPartialRow();
        // The JSON record carries one field per Kudu column, plus list, an array used only for the
        // rejected case.
        final Record rec = host.records(new StringReader(
                "[{\"small\":70000,\"amount\":12.5,\"at\":1700000000123,\"doc\":{\"a\":1},\"gone\":null,\"list\":[1]}]")).get(0);
        // Record types as inferred from the JSON; small and amount use them, while the other calls
        // pass their types explicitly.
        final Map<String, Schema.Type> types = new HashMap<>();
        rec.getSchema().getEntries().forEach(e -> types.put(e.getName(), e.getType()));

        converter.addValue("small", types.get("small"), Type.INT16, rec, row);
        converter.addValue("amount", types.get("amount"), Type.DECIMAL, rec, row);
        converter.addValue("at", Schema.Type.LONG, Type.UNIXTIME_MICROS, rec, row);
        converter.addValue("doc", Schema.Type.RECORD, Type.STRING, rec, row);
        converter.addValue("gone", Schema.Type.STRING, Type.STRING, rec, row);
        // 70000 does not fit in 16 bits and ends up as 70000 - 65536 = 4464.
        assertEquals((short) 4464, row.getShort("small"));
        // 12.5 comes back at the column's scale of 2, as 12.50.
        assertEquals(new BigDecimal("12.50"), row.getDecimal("amount"));
        // The long 1700000000123 is read as epoch milliseconds.
        assertEquals(new Timestamp(1700000000123L), row.getTimestamp("at"));
        // A record value written to a STRING column is stored as its JSON text.
        assertEquals("{\"a\":1}", row.getString("doc"));
        assertTrue(row.isNull("gone"));

        final ComponentException e = assertThrows(ComponentException.class,
                () -> converter.addValue("list", Schema.Type.ARRAY, Type.STRING, rec, row));
        // The proxy renders the error as its method name and arguments: the record type ARRAY and
        // a text naming the Kudu type string.
        assertEquals("errorCantConvertRecordToKudu[ARRAY, Type: string]", e.getMessage());
    }
}
