/*
 * Unit tests for ODataService that drive client creation, metadata reading, key conversion and
 * schema building against Mockito mocks of the Olingo client and EDM model. setUp creates a fresh
 * service, injects the mocked HTTP service and record builder factory into it, and builds a field
 * Edm whose container lists one entity set. The key-conversion tests replace sut with a mock that
 * runs only convertKeyToCorrectType for real and stubs readEdm, so no metadata is fetched. The
 * schema tests pass the field Edm through a mocked client request chain into createSchemaForEntity
 * and count the calls made on a mocked entry builder.
 */
package org.talend.components.odata.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.olingo.client.api.Configuration;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.RetrieveRequestFactory;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEntityContainer;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.Spy;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.runtime.input.ODataInputConfiguration;
import org.talend.components.odata.runtime.input.ReturnType;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

class ODataServiceTest {

    @Mock
    private HTTPClientService httpService;

    /**
     * Schema tests stub newSchemaBuilder and newEntryBuilder on this mock, so every entry
     * createSchemaForEntity builds goes through one shared entry-builder mock whose calls can be
     * counted.
     */
    @Mock
    private RecordBuilderFactory builderFactory;

    /**
     * Because setUp assigns a new ODataService before calling openMocks, Mockito injects the mocks
     * into that existing instance rather than constructing one itself.
     */
    @InjectMocks
    private ODataService sut;

    @Spy
    private ODataI18N i18N = mock(ODataI18N.class);

    /**
     * Rebuilt for each test with an empty datastore; key tests stub readEdm with this datastore as
     * the argument, so the stub applies only when the service passes a datastore equal to it.
     */
    private OdataDataset dataset;

    /**
     * Key-conversion tests shadow this field with a local Edm; the schema tests use this one
     * through prepareMockClientToReturnMockEdm and add stubs to its container.
     */
    protected Edm mockedEdm;

    @BeforeEach
    public void setUp() {
        // sut must be assigned before openMocks runs, otherwise injection would target a different
        // instance from the one the tests call.
        sut = new ODataService();
        MockitoAnnotations.openMocks(this);

        final OdataDatastore datastore = new OdataDatastore();
        dataset = new OdataDataset();
        dataset.setDatastore(datastore);

        // Built per test so stubs added by one schema test to the container do not leak into the
        // next.
        mockedEdm = mock(Edm.class);
        prepareMockEdm(mockedEdm);
    }

    @Test
    void testCreateClient() {
        // The static mock lives only inside the try block; closing it restores the real
        // ODataClientFactory for the other tests.
        try (final MockedStatic<ODataClientFactory> mockedStatic = Mockito.mockStatic(ODataClientFactory.class)) {
            final ODataClient mock = Mockito.mock(ODataClient.class);
            // createClient sets an HTTP client factory on the client's configuration, so
            // getConfiguration must return a mock or that call would fail on null.
            Mockito.when(mock.getConfiguration()).thenReturn(Mockito.mock(Configuration.class));
            mockedStatic.when(ODataClientFactory::getClient).thenReturn(mock);
            final ODataClient client = sut.createClient(dataset.getDatastore());
            assertEquals(mock, client);
            // mock.getConfiguration() returns the same Configuration mock each time, so this
            // checks the setter was called on the configuration the service used.
            verify(mock.getConfiguration()).setHttpClientFactory(any());
        }
    }

    @Test
    void testReadEdm() {
        final String urlString = "http://someUrl.fake";
        final ODataClient mockedClient = mock(ODataClient.class);
        final RetrieveRequestFactory requestFactoryMock = mock(RetrieveRequestFactory.class);
        final EdmMetadataRequest requestMock = mock(EdmMetadataRequest.class);
        final ODataRetrieveResponse<Edm> responseMock = mock(ODataRetrieveResponse.class);
        final Edm edmMock = mock(Edm.class);

        when(responseMock.getBody()).thenReturn(edmMock);
        when(requestMock.execute()).thenReturn(responseMock);
        // Stubbed for this exact URL only; if readEdm changed the URL before calling
        // getMetadataRequest, the request would be null and the chain would fail.
        when(requestFactoryMock.getMetadataRequest(urlString)).thenReturn(requestMock);
        when(mockedClient.getRetrieveRequestFactory()).thenReturn(requestFactoryMock);

        final Edm result = sut.readEdm(mockedClient, urlString);

        assertEquals(edmMock, result);
    }

    @Test
    void testGetKeyFormattingForNotExistingEntitySet() {
        dataset.setEntitySet("NotExistingDataset");
        // A Mockito mock of the service lets readEdm be stubbed while convertKeyToCorrectType
        // still runs its real code against the stubbed metadata.
        sut = mock(ODataService.class);
        when(sut.convertKeyToCorrectType(any(), Mockito.anyString())).thenCallRealMethod();
        // Annotation processing is run again after sut is replaced, so the @Mock fields are set up
        // anew for this test.
        MockitoAnnotations.openMocks(this);
        final Edm mockedEdm = mock(Edm.class);
        when(mockedEdm.getEntityContainer()).thenReturn(mock(EdmEntityContainer.class));
        // A null entity set for the configured name is the case that must end in a
        // ComponentException rather than a NullPointerException or a result.
        when(mockedEdm.getEntityContainer().getEntitySet("NotExistingDataset")).thenReturn(null);
        // During stubbing the call on the mock returns null, so this line only records that
        // readEdm for this datastore yields the local Edm.
        when(sut.readEdm(dataset.getDatastore())).thenReturn(mockedEdm);

        assertThrows(ComponentException.class, () -> sut.convertKeyToCorrectType(dataset, "any"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("getKeyTestCases")
    void testGetKeyFormatting(final String testCase,
            final String edmTypeName,
            final String keyAsString,
            final Object expectedResult) {
        sut = mock(ODataService.class);
        when(sut.convertKeyToCorrectType(any(), Mockito.anyString())).thenCallRealMethod();
        MockitoAnnotations.openMocks(this);
        final Edm mockedEdm = mock(Edm.class);
        // Every entity-set lookup resolves to an entity type with one key, and the returned key
        // type is then given the EDM type name under test.
        final EdmType keyTypeMock = configureMockedEdmToReturnMockType(mockedEdm);
        when(keyTypeMock.getName()).thenReturn(edmTypeName);
        when(sut.readEdm(dataset.getDatastore())).thenReturn(mockedEdm);

        final Object result = sut.convertKeyToCorrectType(dataset, keyAsString);

        // Checking against the expected value's class makes the test fail if, for example, an
        // integral key came back as Integer instead of Long, which assertEquals alone would also
        // reject but with a less direct message.
        assertInstanceOf(expectedResult.getClass(), result);
        // BigDecimal equality is scale-sensitive, so the Decimal row requires "123.0" to come back
        // with scale 1, not as 123.
        assertEquals(expectedResult, result);
    }

    /**
     * Each row gives a display name, the name the key type reports, the key text and the expected
     * Java value: every integral type widens to Long (Byte "255" gives 255L, SByte "-128" gives
     * -128L), Single and Double give Double, Decimal gives BigDecimal, String and Duration stay
     * text, date and time types parse to java.time values, and Guid gives a UUID.
     */
    public static Stream<Arguments> getKeyTestCases() {
        return Stream.of(
                Arguments.of("Byte", "Byte", "255", (long) 255),
                Arguments.of("SByte", "SByte", "-128", (long) -128),
                Arguments.of("Int16", "Int16", "123", (long) 123),
                Arguments.of("Int32", "Int32", "123", (long) 123),
                Arguments.of("Int64", "Int64", "123", (long) 123),
                Arguments.of("Single", "Single", "123.0", (double) 123.0),
                Arguments.of("Double", "Double", "123.0", (double) 123.0),
                Arguments.of("Decimal", "Decimal", "123.0", new BigDecimal("123.0")),
                Arguments.of("String", "String", "123", "123"),
                Arguments.of("Duration", "Duration", "123", "123"),
                Arguments.of("Date", "Date", "2000-01-01", LocalDate.parse("2000-01-01")),
                Arguments.of("DateTime (OData v2)", "DateTime", "2000-01-01T02:03:04.5678",
                        LocalDateTime.parse("2000-01-01T02:03:04.5678")),
                Arguments.of("DateTimeOffset", "DateTimeOffset", "2000-01-01T02:03:04.5678Z",
                        ZonedDateTime.parse("2000-01-01T02:03:04.5678Z")),
                Arguments.of("DateTimeOffset without fractional seconds", "DateTimeOffset", "2000-01-01T02:03:04Z",
                        ZonedDateTime.parse("2000-01-01T02:03:04Z")),
                Arguments.of("DateTimeOffset without seconds", "DateTimeOffset", "2000-01-01T02:03Z",
                        ZonedDateTime.parse("2000-01-01T02:03Z")),
                Arguments.of("TimeOfDay", "TimeOfDay", "02:03:04.5678", LocalTime.parse("02:03:04.5678")),
                Arguments.of("TimeOfDay without fractional seconds", "TimeOfDay", "02:03:04", LocalTime.parse("02:03:04")),
                Arguments.of("TimeOfDay without seconds", "TimeOfDay", "02:03", LocalTime.parse("02:03")),
                Arguments.of("Boolean", "Boolean", "true", Boolean.TRUE),
                Arguments.of("Guid", "Guid",
                        "f89dee73-af9f-4cd4-b330-db93c25ff3c7", UUID.fromString("f89dee73-af9f-4cd4-b330-db93c25ff3c7"))
        );
    }

    @Test
    void testGetKeyFormattingForBinary() {
        final byte[] expected = new byte[] { 1, 2, 3 };
        sut = mock(ODataService.class);
        when(sut.convertKeyToCorrectType(any(), Mockito.anyString())).thenCallRealMethod();
        MockitoAnnotations.openMocks(this);
        final Edm mockedEdm = mock(Edm.class);
        final EdmType keyTypeMock = configureMockedEdmToReturnMockType(mockedEdm);
        when(keyTypeMock.getName()).thenReturn("Binary");
        when(sut.readEdm(dataset.getDatastore())).thenReturn(mockedEdm);

        // The key text wraps the digits in binary'...'; the pairs 01, 02 and 03 must come out as
        // the bytes 1, 2 and 3.
        final Object result = sut.convertKeyToCorrectType(dataset, "binary'010203'");

        assertInstanceOf(byte[].class, result);
        // assertArrayEquals compares contents, since arrays compare by identity with equals.
        assertArrayEquals(expected, (byte[]) result);
    }

    @Test
    void discoverInputSchemaRecordWithPrimitives() {
        final ODataInputConfiguration inputConfiguration = new ODataInputConfiguration();
        inputConfiguration.setDataset(new OdataDataset());
        inputConfiguration.getDataset().setDatastore(new OdataDatastore());
        // The client returns the field Edm for any metadata URL, so createSchemaForEntity reads
        // the container set up in setUp.
        final ODataClient mockedClient = prepareMockClientToReturnMockEdm(mock(ODataClient.class));

        final Schema.Entry.Builder entryBuilderMock = mock(Schema.Entry.Builder.class);
        final Schema.Builder schemaBuilderMock = mock(Schema.Builder.class);

        prepareEntryBuilderMock(entryBuilderMock);
        // Returning the builder itself lets the service chain withEntry calls; without it the
        // second call would run on null.
        when(schemaBuilderMock.withEntry(any())).thenReturn(schemaBuilderMock);
        when(builderFactory.newSchemaBuilder(Schema.Type.RECORD)).thenReturn(schemaBuilderMock);
        when(builderFactory.newEntryBuilder()).thenReturn(entryBuilderMock);

        inputConfiguration.setReturnType(ReturnType.RECORD);

        inputConfiguration.getDataset().setEntitySet("testEntity");
        final EdmEntitySet entitySetMock = mock(EdmEntitySet.class);
        final EdmEntityType mockedEntityType = mock(EdmEntityType.class);
        when(entitySetMock.getEntityType()).thenReturn(mockedEntityType);
        final List<String> mockedPrimitiveNames = new ArrayList<>();
        mockedPrimitiveNames.add("String");
        mockedPrimitiveNames.add("Int64");
        mockedPrimitiveNames.add("Int32");
        mockedPrimitiveNames.add("Int16");
        mockedPrimitiveNames.add("Byte");
        mockedPrimitiveNames.add("SByte");
        mockedPrimitiveNames.add("Boolean");
        mockedPrimitiveNames.add("Decimal");
        mockedPrimitiveNames.add("Single");
        mockedPrimitiveNames.add("Float");
        mockedPrimitiveNames.add("Double");
        mockedPrimitiveNames.add("Binary");
        mockedPrimitiveNames.add("DateTime");
        mockedPrimitiveNames.add("DateTimeOffset");
        mockedPrimitiveNames.add("TimeOfDay");
        // A name with no known EDM mapping; the verifications below count it among the STRING
        // entries.
        mockedPrimitiveNames.add("UnexpectedValue");
        when(mockedEntityType.getPropertyNames()).thenReturn(mockedPrimitiveNames);
        // Stubs the container built by prepareMockEdm, adding the entity set this configuration
        // names.
        when(mockedEdm.getEntityContainer().getEntitySet("testEntity")).thenReturn(entitySetMock);
        final EdmProperty propertyMock = mock(EdmProperty.class);
        when(propertyMock.isNullable()).thenReturn(true);
        when(propertyMock.isCollection()).thenReturn(false);
        final EdmType typeMock = mock(EdmType.class);
        when(typeMock.getKind()).thenReturn(EdmTypeKind.PRIMITIVE);
        when(typeMock.getFullQualifiedName()).thenReturn(mock(FullQualifiedName.class));
        // The first name is left out because "Edm.String" is passed separately as the first return
        // value; together they make successive calls return Edm.String, Edm.Int64, and so on
        // through Edm.UnexpectedValue.
        final String[] typesToReturn =
                mockedPrimitiveNames.stream().skip(1).map(name -> "Edm." + name).collect(Collectors.toList()).toArray(new String[0]);
        // Consecutive stubbing means the n-th call returns the n-th type, so the counts below hold
        // only if the service reads each property's qualified name once, in the order of
        // getPropertyNames.
        when(typeMock.getFullQualifiedName().getFullQualifiedNameAsString()).thenReturn("Edm.String", typesToReturn);
        when(propertyMock.getType()).thenReturn(typeMock);
        // Every property name resolves to the same nullable, non-collection primitive property;
        // only the sequence of qualified names tells the properties apart.
        when(mockedEntityType.getProperty(any())).thenReturn(propertyMock);

        sut.createSchemaForEntity(mockedClient, inputConfiguration);

        // Each of the 16 property names must be used exactly once as an entry name.
        mockedPrimitiveNames.forEach(name -> verify(entryBuilderMock, times(1)).withName(name));
        // The expected counts add up to the 16 properties: Int64 gives LONG; Int32, Int16, Byte
        // and SByte give INT; Single and Float give FLOAT; DateTime, DateTimeOffset and TimeOfDay
        // give DATETIME; String and UnexpectedValue give STRING.
        verify(entryBuilderMock, times(1)).withType(Schema.Type.LONG);
        verify(entryBuilderMock, times(4)).withType(Schema.Type.INT);
        verify(entryBuilderMock, times(1)).withType(Schema.Type.BOOLEAN);
        verify(entryBuilderMock, times(1)).withType(Schema.Type.DECIMAL);
        verify(entryBuilderMock, times(2)).withType(Schema.Type.FLOAT);
        verify(entryBuilderMock, times(1)).withType(Schema.Type.DOUBLE);
        verify(entryBuilderMock, times(1)).withType(Schema.Type.BYTES);
        verify(entryBuilderMock, times(3)).withType(Schema.Type.DATETIME);
        verify(entryBuilderMock, times(2)).withType(Schema.Type.STRING);
    }

    @Test
    void testGuessCollectionsAndEnumsSchemaWithSelectAndExpand() {
        final ODataInputConfiguration inputConfiguration = new ODataInputConfiguration();
        inputConfiguration.setDataset(new OdataDataset());
        inputConfiguration.getDataset().setDatastore(new OdataDatastore());
        final ODataClient mockedClient = prepareMockClientToReturnMockEdm(mock(ODataClient.class));

        final Schema.Entry.Builder entryBuilderMock = mock(Schema.Entry.Builder.class);
        final Schema.Builder schemaBuilderMock = mock(Schema.Builder.class);

        prepareEntryBuilderMock(entryBuilderMock);
        when(schemaBuilderMock.withEntry(any())).thenReturn(schemaBuilderMock);
        when(builderFactory.newSchemaBuilder(Schema.Type.RECORD)).thenReturn(schemaBuilderMock);
        when(builderFactory.newEntryBuilder()).thenReturn(entryBuilderMock);

        inputConfiguration.setReturnType(ReturnType.RECORD);

        inputConfiguration.getDataset().setEntitySet("testEntity");
        final EdmEntitySet entitySetMock = mock(EdmEntitySet.class);
        final EdmEntityType mockedEntityType = mock(EdmEntityType.class);
        when(entitySetMock.getEntityType()).thenReturn(mockedEntityType);
        final List<String> mockedPropertyNames = new ArrayList<>();
        mockedPropertyNames.add("Enum1");
        mockedPropertyNames.add("Collection1");
        mockedPropertyNames.add("SomeNavigationProp");
        mockedPropertyNames.add("JustPrimitive");
        // SomeNavigationProp appears both in the plain property names and in the navigation
        // property names, so it is resolved through both getProperty and getNavigationProperty.
        when(mockedEntityType.getNavigationPropertyNames()).thenReturn(Collections.singletonList("SomeNavigationProp"));
        when(mockedEntityType.getPropertyNames()).thenReturn(mockedPropertyNames);
        when(mockedEdm.getEntityContainer().getEntitySet("testEntity")).thenReturn(entitySetMock);
        final EdmProperty enumPropertyMock = mock(EdmProperty.class);
        final EdmType enumTypeMock = mock(EdmType.class);
        when(enumTypeMock.getKind()).thenReturn(EdmTypeKind.ENUM);
        when(enumPropertyMock.getType()).thenReturn(enumTypeMock);
        when(mockedEntityType.getProperty("Enum1")).thenReturn(enumPropertyMock);
        final EdmProperty collectionPropertyMock = mock(EdmProperty.class);
        // No type is stubbed here, so getType on this property returns null and only the
        // collection flag describes it.
        when(collectionPropertyMock.isCollection()).thenReturn(true);
        when(mockedEntityType.getProperty("Collection1")).thenReturn(collectionPropertyMock);
        final EdmProperty navigationPropertyMock = mock(EdmProperty.class);
        final EdmType navigationTypeMock = mock(EdmType.class);
        when(navigationTypeMock.getKind()).thenReturn(EdmTypeKind.COMPLEX);
        when(navigationPropertyMock.getType()).thenReturn(navigationTypeMock);
        when(mockedEntityType.getProperty("SomeNavigationProp")).thenReturn(navigationPropertyMock);
        final EdmNavigationProperty navigationPropertyMockExpanded = mock(EdmNavigationProperty.class);
        when(navigationPropertyMockExpanded.isNullable()).thenReturn(true);
        // The expanded navigation property is nullable; the service reads it because the name is
        // listed in the expand string.
        when(mockedEntityType.getNavigationProperty("SomeNavigationProp")).thenReturn(navigationPropertyMockExpanded);
        final EdmProperty primitivePropertyMock = mock(EdmProperty.class);
        final EdmType primitiveTypeMock = mock(EdmType.class);
        when(primitiveTypeMock.getKind()).thenReturn(EdmTypeKind.PRIMITIVE);
        when(primitivePropertyMock.getType()).thenReturn(navigationTypeMock);
        when(mockedEntityType.getProperty("JustPrimitive")).thenReturn(primitivePropertyMock);

        inputConfiguration.setUseSelect(true);
        // The select list has a space after each comma and leaves out JustPrimitive, so the names
        // must be trimmed to match and the unselected property must be skipped.
        inputConfiguration.setSelectString("Enum1, Collection1, SomeNavigationProp");
        inputConfiguration.setUseExpand(true);
        inputConfiguration.setExpandString("SomeNavigationProp");

        sut.createSchemaForEntity(mockedClient, inputConfiguration);

        // JustPrimitive is absent from the select list, so no entry may be created for it.
        verify(entryBuilderMock, never()).withName("JustPrimitive");
        // Four STRING entries are expected from three selected names, with SomeNavigationProp set
        // up both as a COMPLEX-kind property and as an expanded navigation property.
        verify(entryBuilderMock, times(4)).withType(Schema.Type.STRING);
    }

    /**
     * Makes any entity-set lookup on the given Edm return an entity type with a single key named
     * keyName, and returns that key's type so a test can choose its name.
     */
    private EdmType configureMockedEdmToReturnMockType(final Edm mockedEdm) {
        final EdmEntityContainer mockedContainer = mock(EdmEntityContainer.class);
        final EdmEntitySet entitySet = mock(EdmEntitySet.class);
        final EdmEntityType mockedEntityType = mock(EdmEntityType.class);
        final EdmKeyPropertyRef edmKeyPropertyRefMock = mock(EdmKeyPropertyRef.class);
        when(edmKeyPropertyRefMock.getName()).thenReturn("keyName");
        when(mockedEntityType.getKeyPropertyRefs()).thenReturn(Collections.singletonList(edmKeyPropertyRefMock));
        final EdmElement keyElementMock = mock(EdmElement.class);
        when(mockedEntityType.getProperty("keyName")).thenReturn(keyElementMock);
        when(keyElementMock.getType()).thenReturn(mock(EdmType.class));
        when(entitySet.getEntityType()).thenReturn(mockedEntityType);
        // Matching any name means the tests work whatever entity set the dataset holds, including
        // none.
        when(mockedContainer.getEntitySet(any())).thenReturn(entitySet);
        when(mockedEdm.getEntityContainer()).thenReturn(mockedContainer);

        // The type mock was created once when the stub was set up, so this returns the very
        // instance the service will see through getProperty("keyName").getType().
        return keyElementMock.getType();
    }

    /**
     * Makes the three builder methods return the builder itself so the service's fluent chains
     * keep working; unstubbed, each would return null and the next chained call would fail.
     */
    protected static void prepareEntryBuilderMock(final Schema.Entry.Builder entryBuilderMock) {
        when(entryBuilderMock.withType(any())).thenReturn(entryBuilderMock);
        when(entryBuilderMock.withNullable(anyBoolean())).thenReturn(entryBuilderMock);
        when(entryBuilderMock.withName(any())).thenReturn(entryBuilderMock);
    }

    /**
     * Gives the Edm a container that lists one entity set named test1; other container lookups
     * stay unstubbed until a test adds them.
     */
    protected static Edm prepareMockEdm(final Edm mockedEdm) {
        final EdmEntityContainer mockedContainer = mock(EdmEntityContainer.class);
        final List<EdmEntitySet> entitySetList = new ArrayList<>();
        final EdmEntitySet entitySetMock = mock(EdmEntitySet.class);
        when(entitySetMock.getName()).thenReturn("test1");
        entitySetList.add(entitySetMock);
        when(mockedContainer.getEntitySets()).thenReturn(entitySetList);
        when(mockedEdm.getEntityContainer()).thenReturn(mockedContainer);

        return mockedEdm;
    }

    /**
     * Wires the client through retrieve request factory, metadata request and response so that
     * reading metadata for any URL yields the field mockedEdm; it must be called after setUp has
     * assigned that field.
     */
    private ODataClient prepareMockClientToReturnMockEdm(final ODataClient mock) {
        final RetrieveRequestFactory requestFactoryMock = mock(RetrieveRequestFactory.class);
        final EdmMetadataRequest metadataRequestMock = mock(EdmMetadataRequest.class);
        final ODataRetrieveResponse<Edm> responseMock = mock(ODataRetrieveResponse.class);

        // The body is read from the field at stub time, so a later reassignment of mockedEdm would
        // not be seen by this client.
        when(responseMock.getBody()).thenReturn(mockedEdm);
        when(metadataRequestMock.execute()).thenReturn(responseMock);
        when(requestFactoryMock.getMetadataRequest(any())).thenReturn(metadataRequestMock);
        when(mock.getRetrieveRequestFactory()).thenReturn(requestFactoryMock);

        return mock;
    }
}
