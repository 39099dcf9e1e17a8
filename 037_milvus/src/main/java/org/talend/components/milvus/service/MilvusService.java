/*
 * Opens, checks and closes Milvus client connections, and converts component column descriptions
 * into Milvus collection schemas. createConnection builds a ConnectConfig through getConfig and
 * wraps any failure in a MilvusException. For gRPC status errors, that exception's code comes from
 * mapToMilvusException, and the health check relies on the code to pick its message. createSchema
 * turns the component's column list into a collection schema and consults an example record only
 * for list columns. describeCollection fetches an existing collection's field schemas, which
 * UIActionService converts back into a record schema.
 */
package org.talend.components.milvus.service;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.common.DataType;
import io.milvus.v2.service.collection.request.AddFieldReq;
import io.milvus.v2.service.collection.request.CreateCollectionReq;
import io.milvus.v2.service.collection.request.DescribeCollectionReq;
import io.milvus.v2.service.collection.response.DescribeCollectionResp;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.milvus.common.SchemaInfo;
import org.talend.components.milvus.datastore.MilvusDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.connection.CreateConnection;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

@Slf4j
@Service
public class MilvusService {

    public static final String HEALTH_CHECK_DATASTORE = "Milvus_Check_Connection";
    /**
     * Injected by the framework; supplies the texts returned by the health check.
     */
    @Service
    public I18nMessage i18nMessage;

    @CreateConnection
    public MilvusClientV2 createConnection(@Option("configuration") final MilvusDatastore dataStore)
            throws MilvusException {
        // StatusRuntimeException is caught first so its gRPC code survives into the
        // MilvusException code. Any other exception, including one thrown by getConfig, becomes
        // GENERIC and keeps only its message.
        try {
            return new MilvusClientV2(getConfig(dataStore));
        } catch (StatusRuntimeException statusRuntimeException) {
            throw mapToMilvusException(statusRuntimeException);
        } catch (Exception e) {
            throw new MilvusException(MilvusExceptionCode.GENERIC, e.getMessage());
        }
    }

    /**
     * Maps the gRPC status code to a failure kind: UNAUTHENTICATED stays UNAUTHENTICATED,
     * UNAVAILABLE becomes ENDPOINT_UNAVAILABLE, DEADLINE_EXCEEDED becomes ENDPOINT_UNKNOWN, and
     * every other code becomes GENERIC. The exception message is kept in each case.
     */
    protected MilvusException mapToMilvusException(final StatusRuntimeException statusRuntimeException) {

        if (Status.UNAUTHENTICATED.getCode().equals(statusRuntimeException.getStatus().getCode())) {
            return new MilvusException(MilvusExceptionCode.UNAUTHENTICATED, statusRuntimeException.getMessage());
        }

        if (Status.UNAVAILABLE.getCode().equals(statusRuntimeException.getStatus().getCode())) {
            return new MilvusException(MilvusExceptionCode.ENDPOINT_UNAVAILABLE, statusRuntimeException.getMessage());
        }

        if (Status.DEADLINE_EXCEEDED.getCode().equals(statusRuntimeException.getStatus().getCode())) {
            return new MilvusException(MilvusExceptionCode.ENDPOINT_UNKNOWN, statusRuntimeException.getMessage());
        }

        return new MilvusException(MilvusExceptionCode.GENERIC, statusRuntimeException.getMessage());
    }

    /**
     * Accepts null so that finally blocks can call it even when createConnection threw before the
     * client was assigned. An exception thrown by close itself is not caught here.
     */
    public void closeConnection(final MilvusClientV2 client) {
        log.debug("Attempting to close Milvus connection");
        Optional.ofNullable(client).ifPresent(c -> {
            c.close();
            log.info("Successfully closed Milvus connection");

        });
    }

    /**
     * Opens a client and closes it at once. Success yields OK, while a MilvusException yields KO
     * with a text chosen from its code. Because createConnection wraps every Exception into a
     * MilvusException, a connection problem never escapes as another exception type.
     */
    @HealthCheck(HEALTH_CHECK_DATASTORE)
    public HealthCheckStatus validateBasicDataStore(@Option final MilvusDatastore dataStore) {
        try {
            // The client is closed directly rather than through closeConnection, because it cannot
            // be null at this point.
            createConnection(dataStore).close();
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18nMessage.healthCheckOk());
        } catch (MilvusException me) {
            switch (me.getMilvusExceptionCode()) {
            case UNAUTHENTICATED:
                return new HealthCheckStatus(HealthCheckStatus.Status.KO,
                        i18nMessage.healthCheckFailedCredentials(me.getMessage()));
            case ENDPOINT_UNAVAILABLE:
                return new HealthCheckStatus(HealthCheckStatus.Status.KO,
                        i18nMessage.healthCheckFailedEndpointUnavailable(me.getMessage()));
            case ENDPOINT_UNKNOWN:
                return new HealthCheckStatus(HealthCheckStatus.Status.KO,
                        i18nMessage.healthCheckFailedEndpointUnknown(me.getMessage()));
            // GENERIC, or any other code, gets the generic failure text.
            default:
                return new HealthCheckStatus(HealthCheckStatus.Status.KO,
                        i18nMessage.healthCheckFailed(me.getMessage()));
            }
        }
    }

    /**
     * The database name is set only when it is non-empty, so null or "" leaves dbName unset on the
     * builder. Endpoint and token are passed through exactly as configured, including a null
     * token.
     */
    public ConnectConfig getConfig(@Option("configuration") final MilvusDatastore dataStore) {
        ConnectConfig.ConnectConfigBuilder<?, ?> builder = ConnectConfig.builder();

        if (StringUtils.isEmpty(dataStore.getDatabase())) {
            log.debug("Try to connect to endpoint: {} without database", dataStore.getEndpoint());
        } else {
            log.debug("Try to connect to endpoint: {} using database: {}", dataStore.getEndpoint(),
                    dataStore.getDatabase());
            builder.dbName(dataStore.getDatabase());
        }

        return builder.uri(dataStore.getEndpoint()).token(dataStore.getToken())
                .build();
    }

    /**
     * Builds a schema with dynamic fields enabled and adds at most one field per SchemaInfo, in
     * list order. Each field takes the original DB column name as its name, the key flag as its
     * primary-key flag, and, when the length is positive, that length as maxLength. For example,
     * id_Date becomes an Int64 field and id_Byte an Int32 field. A Talend type missing from the
     * switch adds no field, so that column is left out of the collection.
     */
    public CreateCollectionReq.CollectionSchema createSchema(Record recordExample, List<SchemaInfo> componentSchema) {

        CreateCollectionReq.CollectionSchema schema = CreateCollectionReq.CollectionSchema.builder()
                .enableDynamicField(true).build();

        for (SchemaInfo schemaInfo : componentSchema) {
            log.debug("Schema Type: {}", schemaInfo.getType());
            String talendType = schemaInfo.getTalendType();

            AddFieldReq.AddFieldReqBuilder<?, ?> builder = AddFieldReq.builder();
            builder.isPrimaryKey(schemaInfo.isKey()).fieldName(schemaInfo.getOriginalDbColumnName());

            // A null or zero length leaves maxLength unset. A positive length is applied whatever
            // the data type, not only to strings.
            if (schemaInfo.getLength() != null && schemaInfo.getLength() > 0) {
                builder.maxLength(schemaInfo.getLength());
            }

            // Switching on a String throws NullPointerException when talendType is null, so every
            // SchemaInfo must carry a Talend type.
            switch (talendType) {
            case "id_String":
            case "id_Character":
                schema.addField(builder.dataType(DataType.VarChar).build());
                break;
            case "id_Document":
            case "id_Object":
                schema.addField(builder.dataType(DataType.JSON).build());
                break;
            case "id_Integer":
            case "id_Long":
            case "id_Date":
                schema.addField(builder.dataType(DataType.Int64).build());
                break;
            case "id_Byte":
            case "id_Short":
                schema.addField(builder.dataType(DataType.Int32).build());
                break;
            case "id_Double":
                schema.addField(builder.dataType(DataType.Double).build());
                break;
            case "id_Float":
                schema.addField(builder.dataType(DataType.Float).build());
                break;
            case "id_List":
                // List columns need the example record to choose between an array and a vector
                // type and to size vectors. The builder already carries the name, key flag and
                // maxLength set above.
                buildListSchema(schema, recordExample, schemaInfo, builder);
                break;
            case "id_Boolean":
                schema.addField(builder.dataType(DataType.Bool).build());
                break;
            // BigDecimal values are declared as VarChar, so they are stored as text rather than as
            // a numeric type.
            case "id_BigDecimal":
                schema.addField(builder.dataType(DataType.VarChar).build());
                break;

            default:
                // do nothing
                break;
            }


        }
        return schema;
    }

    /**
     * Finds the column in the example record by its label, not by the DB column name used as the
     * field name. If either the entry or its element schema is missing, no field is added. STRING
     * elements, and any element type not listed, give an Array of String. INT elements give a
     * BinaryVector, and FLOAT or DOUBLE elements give a FloatVector. A vector's dimension equals
     * the element count of the example value, so a list of 768 numbers gives dimension 768.
     */
    private void buildListSchema(CreateCollectionReq.CollectionSchema schema, Record recordExample,
            SchemaInfo schemaInfo, AddFieldReq.AddFieldReqBuilder<?, ?> builder) {
        Schema runtimeSchema = recordExample.getSchema();

        Schema.Entry entry = runtimeSchema.getEntry(schemaInfo.getLabel());
        log.debug("Entry content: " + entry);
        if (entry != null) {

            Schema elementSchema = entry.getElementSchema();
            log.debug("Element Schema: " + elementSchema);

            if (elementSchema != null) {

                Schema.Type type = elementSchema.getType();

                // vector dimensions are taken from the size of the example record's list
                switch (type) {
                case STRING:
                    schema.addField(builder.dataType(DataType.Array).elementType(DataType.String).build());
                    break;
                case INT:
                    // Only the size of the returned collection is used, as the vector dimension.
                    Collection<String> binaryVector = recordExample.getArray(String.class, entry.getName());
                    schema.addField(builder.dataType(DataType.BinaryVector).dimension(binaryVector.size()).build());
                    break;
                case FLOAT:
                case DOUBLE:
                    Collection<String> floatVector = recordExample.getArray(String.class, entry.getName());
                    schema.addField(builder.dataType(DataType.FloatVector).dimension(floatVector.size()).build());
                    break;
                default:
                    schema.addField(builder.dataType(DataType.Array).elementType(DataType.String).build());
                    break;
                }
            }
        }
    }


    /**
     * Asks the server to describe the named collection and returns its field list. Errors from the
     * server call are not wrapped in MilvusException here, so they reach the caller as thrown.
     */
    public List<CreateCollectionReq.FieldSchema> describeCollection(MilvusClientV2 connection, String collectionName) {

        DescribeCollectionReq describeCollectionReq = DescribeCollectionReq.builder().collectionName(collectionName)
                .build();

        DescribeCollectionResp describeCollectionResp = connection.describeCollection(describeCollectionReq);

        return describeCollectionResp.getCollectionSchema().getFieldSchemaList();

    }
}
