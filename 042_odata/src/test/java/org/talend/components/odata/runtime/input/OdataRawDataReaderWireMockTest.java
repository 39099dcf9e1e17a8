/*
 * Runs OdataRawDataReader against a WireMock HTTP server, using the real ODataService and record
 * builder factory that the component framework supplies. The server's base URL, captured once per
 * class, becomes the datastore root URL. Each test stubs the metadata document before the client
 * and reader are created, then stubs the entity set responses it needs. The single test follows a
 * next link that already contains the API key query parameter and checks that the second page is
 * fetched without failure.
 */
package org.talend.components.odata.runtime.input;

import static com.github.tomakehurst.wiremock.client.WireMock.ok;
import static com.github.tomakehurst.wiremock.client.WireMock.stubFor;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.junit5.WireMockRuntimeInfo;
import com.github.tomakehurst.wiremock.junit5.WireMockTest;

import java.net.URI;

import org.apache.olingo.client.api.ODataClient;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.components.http.configuration.auth.APIKey;
import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.auth.Authorization;
import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.junit5.WithComponents;

@WithComponents("org.talend.components.odata")
@WireMockTest
class OdataRawDataReaderWireMockTest {

    /**
     * Path segment shared by the stubs and by the URLs the test builds.
     */
    private static String testEntitySet = "rawEntitySet";

    private static String effectiveWiremockHost;

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    @Service
    private ODataService oDataService;

    private OdataRawDataReader sut;

    private ODataClient client;

    private ODataInputConfiguration inputConfiguration;

    /**
     * Static because the WireMock base URL is per class, and setUp reads it when building the
     * datastore root URL.
     */
    @BeforeAll
    public static void setUpWiremock(WireMockRuntimeInfo wmRuntimeInfo) {
        effectiveWiremockHost = wmRuntimeInfo.getHttpBaseUrl();
    }

    @BeforeEach
    public void setUp() {
        // The metadata body is loaded through the file helper of the other WireMock reader test.
        stubFor(WireMock.get("/$metadata")
                .willReturn(ok(ODataEntitySetDataReaderWithWiremockTest.readFile("/Northwind.svc/allPrimitiveTypes/metadata.xml"))));

        inputConfiguration = new ODataInputConfiguration();
        inputConfiguration.setDataset(new OdataDataset());
        inputConfiguration.getDataset().setDatastore(new OdataDatastore());
        inputConfiguration.getDataset().getDatastore().setRootUrl(effectiveWiremockHost);

        client = oDataService.createClient(inputConfiguration.getDataset());
        sut = new OdataRawDataReader(oDataService, recordBuilderFactory, client, inputConfiguration);
    }

    @Test
    void testApiKeyAuthDoesNotDuplicateInNextLink() {
        // Both pages reuse this body. It holds one entity and a next link whose query already
        // carries apiKey=123, the same name and token that the API key authentication below places
        // in query parameters.
        String responseBody = "{\"value\": [{\"someKey\":\"someValue\"}]," +
                "\"@odata.nextLink\": \"" + effectiveWiremockHost + "/" + testEntitySet + "?apiKey=123&$skip=1\"}";
        Authentication auth = new Authentication();
        auth.setType(Authorization.AuthorizationType.APIKey);
        APIKey apiKey = new APIKey();
        apiKey.setDestination(Authorization.Destination.QUERY_PARAMETERS);
        apiKey.setQueryName("apiKey");
        apiKey.setToken("123");
        auth.setApiKey(apiKey);
        // Set after setUp has built the client and reader, on the same datastore object they were
        // given.
        inputConfiguration.getDataset().getDatastore().setAuthentication(auth);

        stubFor(WireMock.get("/" + testEntitySet)
                .willReturn(ok(responseBody)));
        // WireMock.get with a plain string matches the whole URL including the query. This stub
        // therefore answers only the exact next link, and a request carrying the key a second time
        // would not match it.
        stubFor(WireMock.get("/" + testEntitySet + "?apiKey=123&$skip=1")
                .willReturn(ok(responseBody)));

        sut.init(URI.create(effectiveWiremockHost + "/" + testEntitySet));
        sut.next();

        // The first page's record is discarded. The second call must succeed and return the page
        // body unchanged, which shows the next-link request reached the stub above.
        Record secondPage = assertDoesNotThrow(() -> sut.next());
        assertNotNull(secondPage);
        Assertions.assertEquals(responseBody, secondPage.getString("body"));

    }
}
