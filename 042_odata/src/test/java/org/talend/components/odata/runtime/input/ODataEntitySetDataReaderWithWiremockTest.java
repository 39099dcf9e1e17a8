/*
 * Drives OdataEntitySetDataReader directly against WireMock stubs for $metadata and two pages of
 * AllPrimitiveTypes. The reader is built from the service's client, and init receives the absolute
 * first URL. Each next call then returns one record, and the reader requests the second page when
 * the first runs out. The record builder and service are injected by the component test runtime
 * through @WithComponents.
 */
package org.talend.components.odata.runtime.input;

import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.okForContentType;
import static com.github.tomakehurst.wiremock.client.WireMock.stubFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.tomakehurst.wiremock.junit5.WireMockRuntimeInfo;
import com.github.tomakehurst.wiremock.junit5.WireMockTest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.junit5.WithComponents;

/**
 * The entity set reader against canned pages: the metadata's property types become record types, "@odata.count" is read without
 * losing the body, a relative next link is followed.
 */
@WithComponents("org.talend.components.odata")
@WireMockTest
class ODataEntitySetDataReaderWithWiremockTest {

    private static final String JSON = "application/json;odata.metadata=full";

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    @Service
    private ODataService oDataService;

    /** A class-path resource as text. */
    static String readFile(final String path) {
        // The file is decoded as UTF-8, and IOException is wrapped as UncheckedIOException so stub
        // set-up needs no throws clause.
        try (InputStream in = ODataEntitySetDataReaderWithWiremockTest.class.getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void typesCountAndRelativeNextLink(final WireMockRuntimeInfo wireMock) {
        stubFor(get(urlEqualTo("/$metadata")).willReturn(okForContentType("application/xml", readFile("/Northwind.svc/allPrimitiveTypes/metadata.xml"))));
        // urlEqualTo matches path and query exactly, so the reader must send "$count=true" with no
        // extra parameters or a different order.
        stubFor(get(urlEqualTo("/AllPrimitiveTypes?$count=true")).willReturn(okForContentType(JSON, "{"
                + "\"@odata.context\":\"$metadata#AllPrimitiveTypes\",\"@odata.count\":2,\"value\":[{"
                + "\"Id\":1,\"StringValue\":\"a\",\"BooleanValue\":true,"
                + "\"Int16Value@odata.type\":\"#Int16\",\"Int16Value\":7,"
                + "\"Int64Value@odata.type\":\"#Int64\",\"Int64Value\":9007199254740993,"
                + "\"DecimalValue@odata.type\":\"#Decimal\",\"DecimalValue\":12.50,"
                + "\"DateValue@odata.type\":\"#Date\",\"DateValue\":\"2024-02-29\","
                + "\"DateTimeOffsetValue@odata.type\":\"#DateTimeOffset\",\"DateTimeOffsetValue\":\"2024-02-29T10:15:00+02:00\","
                + "\"BinaryValue@odata.type\":\"#Binary\",\"BinaryValue\":\"AQID\","
                + "\"Tags@odata.type\":\"#Collection(String)\",\"Tags\":[\"x\",\"y\"]}],"
                + "\"@odata.nextLink\":\"AllPrimitiveTypes?$count=true&$skiptoken=1\"}")));
        // This is the relative nextLink resolved against the root URL. An unresolved or re-encoded
        // link would miss the stub, and the read would fail.
        stubFor(get(urlEqualTo("/AllPrimitiveTypes?$count=true&$skiptoken=1")).willReturn(okForContentType(JSON,
                "{\"@odata.context\":\"$metadata#AllPrimitiveTypes\",\"value\":[{\"Id\":2,\"StringValue\":null}]}")));

        final ODataInputConfiguration configuration = new ODataInputConfiguration();
        configuration.setDataset(new OdataDataset());
        configuration.getDataset().setDatastore(new OdataDatastore());
        configuration.getDataset().getDatastore().setRootUrl(wireMock.getHttpBaseUrl());
        configuration.getDataset().setEntitySet("AllPrimitiveTypes");
        configuration.getDataset().setAcceptHeader(JSON);
        final OdataEntitySetDataReader reader = new OdataEntitySetDataReader(oDataService, recordBuilderFactory,
                oDataService.createClient(configuration.getDataset()), configuration);
        // The URI already carries the query, so the reader is not expected to add $count on its
        // own.
        reader.init(URI.create(wireMock.getHttpBaseUrl() + "/AllPrimitiveTypes?$count=true"));

        final Record first = reader.next();
        final Schema schema = first.getSchema();
        assertEquals(Schema.Type.INT, schema.getEntry("Int16Value").getType());
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so the value must not
        // pass through a double.
        assertEquals(9007199254740993L, first.getLong("Int64Value"));
        // BigDecimal.equals also compares scale, so "12.50" must come back with scale 1, as 12.5.
        assertEquals(new BigDecimal("12.5"), first.getDecimal("DecimalValue"));
        // A date-only value becomes midnight in UTC.
        assertEquals(ZonedDateTime.parse("2024-02-29T00:00Z"), first.getDateTime("DateValue"));
        // Compared as instants, because 10:15 at +02:00 is 08:15 UTC and the zone the reader keeps
        // may differ.
        assertEquals(ZonedDateTime.parse("2024-02-29T08:15Z").toInstant(), first.getDateTime("DateTimeOffsetValue").toInstant());
        assertArrayEquals(new byte[] { 1, 2, 3 }, first.getBytes("BinaryValue"));
        // A collection property comes back as its JSON array text rather than as a list.
        assertEquals("[\"x\",\"y\"]", first.getString("Tags"));
        // The count is taken from the first page; the second page has no "@odata.count".
        assertEquals(2, reader.getCount());

        final Record second = reader.next();
        assertEquals(2, second.getInt("Id"));
        assertNull(second.getString("StringValue"));
        // The second page has no nextLink, so the read ends with null.
        assertNull(reader.next());
    }
}
