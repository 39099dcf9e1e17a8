/*
 * Runs the Snowflake bulk exec component on the driver. initialize validates the properties,
 * test-opens the Snowflake connection and checks the storage settings, and it creates the
 * StorageConnector that later steps use. runAtDriver calls bulkExecute and then publishes the row
 * counts. bulkExecute reopens the connection, resolves the schema and runs the table actions,
 * including the temporary vector table. It then builds a BulkExecLoader for S3, Azure, internal or
 * custom storage, runs it and closes the connections. The fields connection, mainSchema,
 * storageConnector and listener are set by earlier steps and read by later ones, so that call
 * order must hold.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakebulkexec;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.snowflake.client.loader.LoaderProperty;

import org.apache.avro.Schema;
import org.apache.commons.lang3.StringUtils;
import org.talend.components.api.component.runtime.ComponentDriverInitialization;
import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.components.common.config.jdbc.DBMappingUtils;
import org.talend.components.common.config.jdbc.Dbms;
import org.talend.components.common.tableaction.TableAction;
import org.talend.components.common.tableaction.TableActionConfig;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.ee.StorageProperties;
import org.talend.components.snowflake.ee.runtime.StorageConnector;
import org.talend.components.snowflake.ee.runtime.StorageResultListener;
import org.talend.components.snowflake.ee.runtime.loaders.AzureLoader;
import org.talend.components.snowflake.ee.runtime.loaders.CustomStorageLoader;
import org.talend.components.snowflake.ee.runtime.loaders.S3Loader;
import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeInternalLoader;
import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeLoader;
import org.talend.components.snowflake.ee.runtime.loaders.StorageLoader;
import org.talend.components.snowflake.ee.runtime.loaders.utils.SnowflakeExceptionUtils;
import org.talend.components.snowflake.ee.s3.S3Properties;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.SnowflakeAccessToStorage;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.TSnowflakeBulkExecProperties;
import org.talend.components.snowflake.objects.TableObject;
import org.talend.components.snowflake.runtime.SnowflakeResultListener;
import org.talend.components.snowflake.runtime.SnowflakeSourceOrSink;
import org.talend.components.snowflake.runtime.SnowflakeVector;
import org.talend.components.snowflake.runtime.SnowflakeWriter;
import org.talend.components.snowflake.runtime.tableaction.SnowflakeTableActionConfig;
import org.talend.components.snowflake.runtime.tableaction.SnowflakeTableActionManager;
import org.talend.components.snowflake.runtime.utils.SchemaResolver;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;
import org.talend.daikon.properties.ValidationResult;

import software.amazon.awssdk.services.s3.S3AsyncClient;

public class SnowflakeBulkExecRuntime extends SnowflakeSourceOrSink
        implements ComponentDriverInitialization<ComponentProperties> {

    private static final long serialVersionUID = 1L;

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(SnowflakeBulkExecRuntime.class);

    private RuntimeContainer container;

    private Connection connection;

    private StorageConnector storageConnector;

    private Schema mainSchema;

    private SnowflakeResultListener listener;

    @Override
    public ValidationResult initialize(final RuntimeContainer container, final ComponentProperties properties) {
        this.container = container;

        // Further checks run only when the base initialization did not fail; a non-error base
        // result, warnings included, is what gets returned at the end.
        final ValidationResult result = super.initialize(container, properties);

        if (result.getStatus() != ValidationResult.Result.ERROR) {

            // getSnowflakeBulkExecProperties casts without checking, so this test must come before
            // any call to it.
            if (!(properties instanceof TSnowflakeBulkExecProperties)) {
                return new ValidationResult(ValidationResult.Result.ERROR, I18N_MESSAGES
                        .getMessage("debug.wrongPropertiesType", TSnowflakeBulkExecProperties.class.getCanonicalName()));
            }

            // Only the case of S3, no custom location and storage-integration access requires an
            // integration name; an empty or null name is rejected here.
            if (!getSnowflakeBulkExecProperties().storageProperties.useCustomStorageLocation.getValue()
                    && Storage.S3.equals(getSnowflakeBulkExecProperties().storageProperties.storage.getValue())
                    && SnowflakeAccessToStorage.STORAGE_INTEGRATION
                            .equals(getSnowflakeBulkExecProperties().snowflakeAccessToStorage.getValue())
                    && StringUtils.isEmpty(getSnowflakeBulkExecProperties().storageIntegration.getValue())) {
                String storageIntegrationProperty = I18N_MESSAGES.getMessage("error.storageIntegrationProperty");
                return new ValidationResult(ValidationResult.Result.ERROR,
                        I18N_MESSAGES.getMessage("error.requiredPropertyIsEmpty", storageIntegrationProperty));
            }

            // The connection is opened here only to check it and the result is dropped;
            // bulkExecute opens its own.
            try {
                createConnection(container);
            } catch (Exception ex) {
                return exceptionToValidationResult(ex);
            }

            // The connector is kept in a field because getLoader and close use it later, so
            // initialize must run before bulkExecute.
            storageConnector = new StorageConnector();

            ValidationResult storageConnectorResult;
            // When storage auth properties are not used, only the location settings are checked;
            // otherwise a real storage connection is attempted.
            if (getSnowflakeBulkExecProperties().storageAuthPropertiesNotUsed()) {
                storageConnectorResult = storageConnector.validateStorageLocationProperties(getStorageProperties());
            } else {
                storageConnectorResult = storageConnector.validateStorageConnection(this, container, getStorageProperties());
            }

            // A null result from the connector counts as success.
            if (storageConnectorResult != null && storageConnectorResult.getStatus() == ValidationResult.Result.ERROR) {
                return storageConnectorResult;
            }
        }
        return result;
    }

    @Override
    public void runAtDriver(RuntimeContainer container) {
        // setReturnValues reads the listener that getLoader assigns during bulkExecute, so this
        // order is required.
        bulkExecute(container);
        setReturnValues(container);
    }

    @Override
    public ValidationResult validate(RuntimeContainer adaptor) {
        // All checks are done in initialize, so this always reports OK.
        return ValidationResult.OK;
    }

    /**
     * Each stage that can fail is wrapped by abort, which always throws, so no later stage runs
     * after a failure.
     */
    public void bulkExecute(final RuntimeContainer container) {
        try {
            connection = createConnection(container);
        } catch (final IOException | RuntimeException e) {
            abort(I18N_MESSAGES.getMessage("error.creatingConnection"), e);
        }

        try {
            mainSchema = getSchema(container, connection);
        } catch (final IOException e) {
            abort(I18N_MESSAGES.getMessage("error.retrievingSchema"), e);
        }

        // The temporary schema is set on the vector before the table actions, which use it to
        // create the temporary vector table.
        final SnowflakeVector snowflakeVector = new SnowflakeVector(getSnowflakeBulkExecProperties());
        snowflakeVector.setVectorTableTempSchema(getSnowflakeBulkExecProperties().schemaTemporary.getValue());

        try {
            tableActionManagement(snowflakeVector);
        } catch (final Exception e) {
            abort(I18N_MESSAGES.getMessage("error.actionOnTable"), e);
        }

        // An exception thrown by start() is not caught here, so close() runs only after a load
        // that returns normally.
        getLoader(connection, container, snowflakeVector).start();

        try {
            close();
        } catch (SQLException e) {
            abort(I18N_MESSAGES.getMessage("error.closingConnection"), e);
        }
    }

    /**
     * Pairs the i-th column with the i-th type: columns [ID, NAME] and types [NUMBER, VARCHAR]
     * give {ID=NUMBER, NAME=VARCHAR}. A repeated column name keeps its last type. The type list
     * must be at least as long as the column list. When personal DB types are off, the map is
     * empty.
     */
    private Map<String, String> getDbTypeMap() {
        Map<String, String> dbTypeMap = new HashMap<>();
        if (!getSnowflakeBulkExecProperties().usePersonalDBType.getValue()) {
            return dbTypeMap;
        }

        List<String> columns = getSnowflakeBulkExecProperties().dbtypeTable.column.getValue();
        List<String> dbTypes = getSnowflakeBulkExecProperties().dbtypeTable.dbtype.getValue();

        for (int i = 0; i < columns.size(); i++) {
            dbTypeMap.put(columns.get(i), dbTypes.get(i));
        }

        return dbTypeMap;
    }

    protected void tableActionManagement(final SnowflakeVector snowflakeVector) throws Exception {
        TableAction.TableActionEnum tableAction = getSnowflakeBulkExecProperties().tableAction.getValue();
        Boolean convertColumnsAndTableToUppercase = getSnowflakeBulkExecProperties().convertColumnsAndTableToUppercase.getValue();
        String db = getSnowflakeBulkExecProperties().getConnectionProperties().db.getValue();
        String schema = getSnowflakeBulkExecProperties().getConnectionProperties().schemaName.getValue();
        String table = getSnowflakeBulkExecProperties().getTableName();
        Map<String, String> dbTypeMap = getDbTypeMap();
        TableActionConfig config = new SnowflakeTableActionConfig(convertColumnsAndTableToUppercase);
        // The mapping file is used only when it is enabled and date mapping is off; otherwise dbms
        // stays null.
        boolean useMappingFile = getSnowflakeBulkExecProperties().useDBMappingFile.getValue()
                && !getSnowflakeBulkExecProperties().useDateMapping.getValue();
        Dbms dbms = useMappingFile ? DBMappingUtils.getMapping(container, "Snowflake") : null;

        // The action on the target table always runs; a temporary table is also prepared only when
        // the vector has properties.
        SnowflakeTableActionManager.exec(connection, tableAction, new String[] { db, schema, table }, mainSchema, config,
                dbTypeMap, dbms, snowflakeVector);
        if (!snowflakeVector.getVectorProperties().isEmpty()) {
            SnowflakeTableActionManager.execTempTable(connection, new String[] { db, schema, table }, mainSchema, config,
                    dbTypeMap, dbms, snowflakeVector);
        }
    }

    /**
     * Chooses the storage loader from the settings. A custom location overrides the storage type.
     * The chosen loader is then paired with a SnowflakeLoader that reports to a new listener.
     */
    private BulkExecLoader getLoader(Connection connection, RuntimeContainer container, SnowflakeVector snowflakeVector) {
        StorageLoader storageLoader;
        if (!getStorageProperties().useCustomStorageLocation.getValue()) {
            Storage storage = getStorageProperties().storage.getValue();
            switch (storage) {
            case S3:
                TSnowflakeBulkExecProperties bulkExecProperties = getSnowflakeBulkExecProperties();
                S3Properties s3Properties = getStorageProperties().s3Connection;
                // The async S3 client is created only when staged files are to be deleted after
                // success; otherwise S3Loader receives null.
                S3AsyncClient s3Client = null;
                if (bulkExecProperties.deleteStorageFilesOnSuccess.getValue()) {
                    s3Client = storageConnector.createAsyncS3Connection(container, s3Properties);
                }
                storageLoader = new S3Loader(s3Client, s3Properties);
                S3Loader s3Loader = (S3Loader) storageLoader;
                SnowflakeAccessToStorage snowflakeAccessToStorage = bulkExecProperties.snowflakeAccessToStorage.getValue();
                // With credentials access, COPY INTO gets the access and secret keys, or temporary
                // credentials when assume-role is on; otherwise it gets the storage integration
                // name.
                if (SnowflakeAccessToStorage.CREDENTIALS.equals(snowflakeAccessToStorage)) {
                    if (!s3Properties.assumeRole.getValue()) {
                        s3Loader.setCopyIntoAccessParameters(s3Properties.accessKey.getValue(),
                                s3Properties.secretKey.getValue());
                    } else {
                        s3Loader.setCopyIntoAccessParameters(storageConnector.getS3TempCredentials());
                    }
                } else {
                    s3Loader.setCopyIntoAccessParameters(bulkExecProperties.storageIntegration.getValue());
                }
                break;
            case AZURE:
                CloudBlobContainer cloudBlobContainer = null;
                try {
                    cloudBlobContainer = storageConnector.createAzureConnection(container,
                            getStorageProperties().azureConnection);
                } catch (StorageException | URISyntaxException e) {
                    // abort throws, so a null container never reaches AzureLoader.
                    abort(I18N_MESSAGES.getMessage("error.creatingBlobContainer"), e);
                }
                storageLoader = new AzureLoader(cloudBlobContainer, getStorageProperties().azureConnection);
                break;
            // Any storage other than S3 or Azure uses the Snowflake internal stage over the same
            // JDBC connection.
            default:
                storageLoader = new SnowflakeInternalLoader(connection, getStorageProperties().internalConnection);
                break;
            }
        } else {
            storageLoader = new CustomStorageLoader(getStorageProperties().customStorageLocation.getValue());
        }
        Map<LoaderProperty, Object> loaderProps = SnowflakeWriter.getLoaderProps(getSnowflakeBulkExecProperties(), mainSchema);
        TableObject temporaryTable = getSnowflakeBulkExecProperties().getTemporaryTable();
        // When the vector has properties, the temporary table takes the vector's temporary table
        // name instead of the default one.
        if (!snowflakeVector.getVectorProperties().isEmpty())
            temporaryTable = getSnowflakeBulkExecProperties().getTemporaryTable(snowflakeVector.getVectorTableTempName());
        SnowflakeLoader snowflakeLoader = new SnowflakeLoader(connection, loaderProps, temporaryTable, snowflakeVector);
        // The listener is kept in a field so setReturnValues can read the counts after the load.
        listener = new StorageResultListener(getSnowflakeBulkExecProperties());
        snowflakeLoader.setListener(listener);

        return new BulkExecLoader(getSnowflakeBulkExecProperties(), storageLoader, snowflakeLoader);
    }

    /**
     * Closes the JDBC connection first, then the storage connection that matches the storage type;
     * internal storage has no separate connection to close.
     */
    private void close() throws SQLException {
        closeConnection(container, connection);
        Storage storage = getStorageProperties().storage.getValue();
        if (Storage.S3.equals(storage)) {
            storageConnector.closeS3Connection(container);
        } else if (Storage.AZURE.equals(storage)) {
            storageConnector.closeAzureConnection(container);
        }

    }

    private Schema getSchema(final RuntimeContainer container, final Connection connection) throws IOException {
        // The resolver reads the table's schema over the given connection by table name, and
        // getRuntimeSchema decides whether to use it.
        return getRuntimeSchema(new SchemaResolver() {

            @Override
            public Schema getSchema() throws IOException {
                return SnowflakeBulkExecRuntime.this.getSchema(container, connection,
                        getSnowflakeBulkExecProperties().getTableName());
            }
        });
    }

    /**
     * NB_LINE is the total of rows parsed by each COPY INTO, NB_SUCCESS is the listener's counter
     * and NB_REJECT is its error count; all three need the listener set by getLoader.
     */
    public void setReturnValues(RuntimeContainer container) {
        String componentId = container.getCurrentComponentId();
        container.setComponentData(componentId, "NB_LINE", listener.getSubmittedRowCount());
        container.setComponentData(componentId, "NB_SUCCESS", listener.counter.get());
        container.setComponentData(componentId, "NB_REJECT", listener.getErrorRecordCount());
    }

    protected TSnowflakeBulkExecProperties getSnowflakeBulkExecProperties() {
        return (TSnowflakeBulkExecProperties) properties;
    }

    protected StorageProperties getStorageProperties() {
        return getSnowflakeBulkExecProperties().storageProperties;
    }

    /**
     * Never returns normally; callers rely on this to stop processing after a failure.
     */
    public void abort(String msg, Exception e) {
        throw SnowflakeExceptionUtils.getTalendRuntimeException(msg, e);
    }

}
