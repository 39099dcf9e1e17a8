/*
 * Tests the OData UI service's entity-name suggestions and its schema discovery for raw responses,
 * using a mocked OData service whose metadata model is prepared by ODataServiceTest helpers. setUp
 * builds a fresh service and configuration before each test, and each test then checks either the
 * returned suggestions or the calls made on mocked schema builders.
 */
package org.talend.components.odata.service;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.apache.olingo.commons.api.edm.Edm;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.runtime.input.ODataInputConfiguration;
import org.talend.components.odata.runtime.input.ReturnType;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.Schema.Type;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

class ODataUIServiceTest {
    @Mock
    private ODataService oDataService;
    @Mock
    private RecordBuilderFactory recordBuilderFactory;
    @InjectMocks
    private ODataUIService sut;
    private ODataInputConfiguration inputConfiguration;

    @BeforeEach
    public void setUp() {
        Edm mockedEdm = mock(Edm.class);
        ODataServiceTest.prepareMockEdm(mockedEdm);
        sut = new ODataUIService();
        // The service is created first, so Mockito injects the annotated mocks into this instance
        // rather than constructing its own.
        MockitoAnnotations.openMocks(this);
        OdataDatastore datastore = new OdataDatastore();
        // The stub is tied to this datastore, and the tests reach it again through the
        // configuration's dataset, so the service gets the prepared metadata.
        when(oDataService.readEdm(datastore)).thenReturn(mockedEdm);
        OdataDataset dataset = new OdataDataset();
        dataset.setDatastore(datastore);
        inputConfiguration = new ODataInputConfiguration();
        inputConfiguration.setDataset(dataset);
    }

    @Test
    void getEntityNames() {
        SuggestionValues s = sut.getEntityNames(inputConfiguration.getDataset().getDatastore());
        // The prepared metadata must yield exactly one suggestion, whose id and label are both
        // test1.
        Assertions.assertEquals(1, s.getItems().size());
        Assertions.assertEquals("test1", s.getItems().stream().findFirst().get().getId());
        Assertions.assertEquals("test1", s.getItems().stream().findFirst().get().getLabel());
    }

    @Test
    void discoverInputSchemaRawResponse() {
        Schema.Entry.Builder entryBuilderMock = mock(Schema.Entry.Builder.class);
        Schema.Builder schemaBuilderMock = mock(Schema.Builder.class);
        ODataServiceTest.prepareEntryBuilderMock(entryBuilderMock);
        // withEntry returns the same builder mock, so chained calls stay on one mock and are
        // counted by the later verifications.
        Mockito.when(schemaBuilderMock.withEntry(any())).thenReturn(schemaBuilderMock);
        Mockito.when(recordBuilderFactory.newSchemaBuilder(Type.RECORD)).thenReturn(schemaBuilderMock);
        Mockito.when(recordBuilderFactory.newEntryBuilder()).thenReturn(entryBuilderMock);
        // In RAW mode the discovered schema must hold exactly one STRING entry named body, added
        // once and built once.
        inputConfiguration.setReturnType(ReturnType.RAW);
        sut.discoverInputSchema(inputConfiguration);
        Mockito.verify(entryBuilderMock, Mockito.times(1)).withType(Type.STRING);
        Mockito.verify(entryBuilderMock, Mockito.times(1)).withName("body");
        Mockito.verify(schemaBuilderMock, Mockito.times(1)).withEntry(any());
        Mockito.verify(schemaBuilderMock, Mockito.times(1)).build();
    }

}
