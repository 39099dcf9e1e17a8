/*
 * Unit tests for OdataRawDataReader with the OData client, retrieve request factory, raw request,
 * raw response and record builder all mocked. Each test scripts the chain from client to factory
 * to request to response, then checks which requests were created and which records came out. The
 * tests cover header setup in init, wrapping the whole response body in one record, and reading
 * the "@odata.nextLink" value from the body to decide whether a further page request is built.
 * init(URI) must run before next(), because init is where the request is obtained from the
 * factory.
 */
package org.talend.components.odata.runtime.input;

import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.Collections;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.request.retrieve.RetrieveRequestFactory;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.talend.components.http.configuration.Param;
import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.runtime.record.RecordImpl;

class OdataRawDataReaderTest {

    private OdataRawDataReader sut;

    private RecordBuilderFactory mockedRecordBuilderFactory;

    private ODataService mockedService;

    private ODataClient oDataClientMock;

    private ODataInputConfiguration inputConfiguration;

    /**
     * Each test gets fresh mocks and a real configuration with an empty dataset and datastore. The
     * reader keeps this same configuration object, so a test can still change dataset fields after
     * construction and before init.
     */
    @BeforeEach
    public void setUp() {
        mockedRecordBuilderFactory = mock(RecordBuilderFactory.class);
        oDataClientMock = mock(ODataClient.class);
        mockedService = mock(ODataService.class);

        OdataDatastore datastore = new OdataDatastore();
        OdataDataset dataset = new OdataDataset();
        dataset.setDatastore(datastore);

        inputConfiguration = new ODataInputConfiguration();
        inputConfiguration.setDataset(dataset);

        sut = new OdataRawDataReader(mockedService, mockedRecordBuilderFactory, oDataClientMock, inputConfiguration);
    }

    /**
     * Checks that init copies the dataset's accept header and each custom header onto the request
     * returned for the given URI. next() is never called, so only request preparation is
     * exercised.
     */
    @Test
    void testInitSetAcceptAndOtherHeaders() {
        inputConfiguration.getDataset().setAcceptHeader("value1");
        Param header = new Param("key", "val");
        inputConfiguration.getDataset().setHeaders(Collections.singletonList(header));

        // The mocked URI serves only as the argument the stubbed factory call is matched on, so no
        // real address is needed.
        URI someURI = mock(URI.class);

        RetrieveRequestFactory requestFactoryMock = mock(RetrieveRequestFactory.class);
        ODataRawRequest requestMock = mock(ODataRawRequest.class);

        when(requestFactoryMock.getRawRequest(someURI)).thenReturn(requestMock);
        when(oDataClientMock.getRetrieveRequestFactory()).thenReturn(requestFactoryMock);

        sut.init(someURI);

        verify(requestMock).setAccept("value1");
        verify(requestMock).addCustomHeader("key", "val");

    }

    /**
     * Covers one page with no next link. The whole body text becomes the "body" string field of a
     * single record, and the following next() returns null because no further request exists.
     */
    @Test
    void testNextReturnSomeBodyRecord() {
        URI someURI = mock(URI.class);

        RetrieveRequestFactory requestFactoryMock = mock(RetrieveRequestFactory.class);
        ODataRawRequest requestMock = mock(ODataRawRequest.class);
        ODataRawResponse responseMock = mock(ODataRawResponse.class);

        when(responseMock.getRawResponse()).thenReturn(new ReaderInputStream(new StringReader("someBody")));
        when(requestMock.execute()).thenReturn(responseMock);

        when(requestFactoryMock.getRawRequest(someURI)).thenReturn(requestMock);
        when(oDataClientMock.getRetrieveRequestFactory()).thenReturn(requestFactoryMock);

        Record recordMock = mock(Record.class);
        Record.Builder recordBuilder = mock(Record.Builder.class);

        // withString returns the same builder, so a chained builder call keeps working on the
        // mock.
        when(recordBuilder.withString(anyString(), anyString())).thenReturn(recordBuilder);
        when(mockedRecordBuilderFactory.newRecordBuilder()).thenReturn(recordBuilder);
        when(recordBuilder.build()).thenReturn(recordMock);

        sut.init(someURI);
        Record next = sut.next();

        Assertions.assertEquals(recordMock, next);
        verify(recordBuilder, times(1)).withString("body", "someBody");
        Assertions.assertNull(sut.next());
    }

    @ParameterizedTest
    @CsvSource({
            "',', true",
            "',', false",
            "', some other text', true",
            "', some other text', false",
            "', some other \"special\" text', true",
            "', some other \"special\" text', false",
            "'}', true",
            "'}', false",
            "'', true",
            "'', false",
    })
    void testNextLinkInTheEndOfTheBody(String linkEnding, boolean extraSpace) throws IOException {
        String lineStart = "\"@odata.nextLink\":" + (extraSpace ? " " : "");
        String fakeNextLink = "\"http://someURL.com\"";
        String nextLinkLine = lineStart + fakeNextLink + linkEnding;

        URI someURI = mock(URI.class);

        RetrieveRequestFactory requestFactoryMock = mock(RetrieveRequestFactory.class);
        ODataRawRequest requestMock = mock(ODataRawRequest.class);
        ODataRawResponse responseMock = mock(ODataRawResponse.class);

        when(responseMock.getRawResponse()).thenReturn(ReaderInputStream.builder().setReader(new StringReader(nextLinkLine)).get());
        when(requestMock.execute()).thenReturn(responseMock);

        when(requestFactoryMock.getRawRequest(someURI)).thenReturn(requestMock);
        when(oDataClientMock.getRetrieveRequestFactory()).thenReturn(requestFactoryMock);
        when(mockedRecordBuilderFactory.newRecordBuilder()).thenReturn(new RecordImpl.BuilderImpl());

        sut.init(someURI);
        // A single next() is enough, because the verification shows the follow-up request for the
        // link is already obtained from the factory during this call.
        sut.next();

        // The link is stripped of its surrounding quotes before the URI is created. The first
        // request used the mocked URI, so times(1) counts only the follow-up request for the
        // unwrapped link.
        verify(requestFactoryMock, times(1)).getRawRequest(URI.create(StringUtils.unwrap(fakeNextLink, "\"")));
    }

    /**
     * Here the colon has spaces on both sides and the link's query holds a comma. The extracted
     * value must therefore run to the closing quote rather than stop at the first comma, and the
     * expected URI is the full link with both selected values.
     */
    @Test
    void testNextURIContainsComma() throws IOException {
        String nextLink = "http://someURL.com?$select=val1,val2";
        String nextLinkLine = "\"@odata.nextLink\" : \"" + nextLink + "\"";

        URI someURI = mock(URI.class);

        RetrieveRequestFactory requestFactoryMock = mock(RetrieveRequestFactory.class);
        ODataRawRequest requestMock = mock(ODataRawRequest.class);
        ODataRawResponse responseMock = mock(ODataRawResponse.class);

        when(responseMock.getRawResponse()).thenReturn(ReaderInputStream.builder().setReader(new StringReader(nextLinkLine)).get());
        when(requestMock.execute()).thenReturn(responseMock);

        when(requestFactoryMock.getRawRequest(someURI)).thenReturn(requestMock);
        when(oDataClientMock.getRetrieveRequestFactory()).thenReturn(requestFactoryMock);
        when(mockedRecordBuilderFactory.newRecordBuilder()).thenReturn(new RecordImpl.BuilderImpl());

        sut.init(someURI);
        sut.next();

        verify(requestFactoryMock, times(1)).getRawRequest(URI.create(nextLink));
    }

    /**
     * The key appears with no colon or value after it. This must count as having no next link, so
     * the factory sees only the initial request and the second next() returns null.
     */
    @Test
    void testOdataNextLinkWithoutURI() throws IOException {
        String nextLinkLine = "\"@odata.nextLink\",";

        URI someURI = mock(URI.class);

        RetrieveRequestFactory requestFactoryMock = mock(RetrieveRequestFactory.class);
        ODataRawRequest requestMock = mock(ODataRawRequest.class);
        ODataRawResponse responseMock = mock(ODataRawResponse.class);

        when(responseMock.getRawResponse()).thenReturn(ReaderInputStream.builder().setReader(new StringReader(nextLinkLine)).get());
        when(requestMock.execute()).thenReturn(responseMock);

        when(requestFactoryMock.getRawRequest(someURI)).thenReturn(requestMock);
        when(oDataClientMock.getRetrieveRequestFactory()).thenReturn(requestFactoryMock);
        when(mockedRecordBuilderFactory.newRecordBuilder()).thenReturn(new RecordImpl.BuilderImpl());

        sut.init(someURI);
        sut.next();

        verify(requestFactoryMock).getRawRequest(someURI);
        verifyNoMoreInteractions(requestFactoryMock);
        Assertions.assertNull(sut.next());
    }
}
