/*
 * Writes incoming records into a SQL data warehouse table over JDBC, in one of two modes picked
 * from the configuration. In the basic mode each group of records is buffered, the target table is
 * created once if allowed, and the group is run through the platform's query manager. In bulk mode
 * each group goes to a storage-specific query manager, and the driver then loads it. On success,
 * the driver creates a credential, an external data source, a file format and an external table
 * over the run's storage key directory, inserts from it into the target and drops those temporary
 * objects. runAtDriver deletes the staged files. The static schemaQuery, set from a record and
 * cleared after the load, links the record-side and driver-side steps, and randomIdentifier ties
 * all temporary names and the storage key together.
 */
package org.talend.components.jdbc.ee.sqldwh;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.common.connection.adls.AdlsGen2Connection;
import org.talend.components.common.connection.adls.AuthMethod;
import org.talend.components.common.connection.azureblob.AzureStorageConnectionAccount;
import org.talend.components.common.service.adls.ADLSGen2SharedKeyCommonService;
import org.talend.components.jdbc.ErrorFactory;
import org.talend.components.jdbc.configuration.OutputConfig;
import org.talend.components.jdbc.ee.IOutputExtended;
import org.talend.components.jdbc.ee.OutputExtendedConfig;
import org.talend.components.jdbc.ee.sqldwh.common.DistributionOption;
import org.talend.components.jdbc.ee.sqldwh.common.Storage;
import org.talend.components.jdbc.ee.sqldwh.common.TableOption;
import org.talend.components.jdbc.ee.sqldwh.config.FileFormat;
import org.talend.components.jdbc.ee.sqldwh.config.SQLDWHExtendedConfig;
import org.talend.components.jdbc.ee.sqldwh.service.ADLSQueryManager;
import org.talend.components.jdbc.ee.sqldwh.service.BlobQueryManager;
import org.talend.components.jdbc.ee.sqldwh.service.SQLDWHBlobService;
import org.talend.components.jdbc.output.Reject;
import org.talend.components.jdbc.output.platforms.Platform;
import org.talend.components.jdbc.output.statement.QueryManager;
import org.talend.components.jdbc.output.statement.QueryManagerFactory;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.record.Record;

/**
 * Instances are serializable, so the transient fields come back with default values after
 * deserialization; init returning to false makes elementListener rebuild the datasource on the
 * next record.
 */
@Version(3)
@Documentation("JDBC Output component EE.")
public class SQLDWHOutputExtended implements Serializable, IOutputExtended {

    private static final Logger log = LoggerFactory.getLogger(SQLDWHOutputExtended.class);

    private Platform platform;

    private QueryManager queryManager;

    private OutputExtendedConfig config;

    private SQLDWHBlobService sqldwhBlobService;
    private ADLSGen2SharedKeyCommonService adlsGen2Service;

    /**
     * Null until lazyInit first checks the database; after that the answer is cached for the life
     * of this instance.
     */
    private Boolean tableExist;
    /**
     * Keeps the basic-mode CREATE TABLE to one attempt per instance even though afterGroup runs
     * once per group.
     */
    private AtomicBoolean tableCreated = new AtomicBoolean(false);
    /**
     * Read from the configuration, so every instance built from the same configuration derives the
     * same temporary object names and the same storage key directory.
     */
    final transient String randomIdentifier;

    /**
     * Static, so it is shared by every instance in the JVM. The first bulk record seen sets it,
     * bulkload refuses to run while it is null, and the driver step clears it after the load.
     */
    private static String schemaQuery;

    public static final String WORKING_DIR = "SQLDWH-bulk-load-";
    private transient boolean init = false;
    private transient JdbcService.JdbcDatasource datasource;
    private transient JdbcService.JdbcDatasource bulkDatasource;

    private final JdbcService jdbcService;
    private final OutputConfig outputConfig;
    /**
     * Buffer for the current group; beforeGroup must run before elementListener, because the list
     * is only created there.
     */
    private transient List<Record> records;

    /**
     * Opened by bulkload and used by every queryWithoutReturn call; runAtDriverOnSuccess closes
     * it.
     */
    private Connection conn;

    private I18nMessage i18n;

    /**
     * These fields are filled by prepareVariables and read later by createTableIfNotExist and
     * cleanTempSources, so bulkload must call prepareVariables before either of them.
     */
    private String azureCredName;
    private String azureExtDataSrc;
    private String ext_tableName;
    private String tableName;
    private String azureExtFileFormat;
    private boolean isBLOB;

    public SQLDWHOutputExtended(@Option("configuration") final OutputExtendedConfig configuration,
            final JdbcService jdbcService, final SQLDWHBlobService sqldwhBlobService,
            final ADLSGen2SharedKeyCommonService adlsGen2Service, final I18nMessage i18n) {
        // The platform is resolved from the dataset connection; it supplies the basic-mode query
        // manager and the CREATE TABLE used in afterGroup.
        this.platform =
                jdbcService.getPlatformService().getPlatform(configuration.getOutputConfig().getDataset().getConnection());
        this.config = configuration;
        this.outputConfig = configuration.getOutputConfig();
        this.i18n = i18n;
        this.sqldwhBlobService = sqldwhBlobService;
        this.adlsGen2Service = adlsGen2Service;
        this.jdbcService = jdbcService;
        this.queryManager = getQueryManager();
        this.randomIdentifier = config.getRandomIdentifier();
    }

    /**
     * Bulk mode with BLOB storage gets the blob manager, and bulk mode with any other storage gets
     * the ADLS manager. Otherwise the factory picks a manager for the platform and output
     * settings.
     */
    private QueryManager getQueryManager() {
        if (sqldwhBlobService.isBulk(config)) { // bulk copy
            if (Storage.BLOB == config.getSqldwhExtendedConfig().getStorage()) {
                return new BlobQueryManager(config, i18n, sqldwhBlobService, adlsGen2Service, jdbcService);
            } else {
                return new ADLSQueryManager(config, i18n, sqldwhBlobService, adlsGen2Service, jdbcService);
            }
        } else { // basic copy
            return QueryManagerFactory.getQueryManager(platform, i18n, outputConfig);
        }
    }

    @Override
    public void beforeGroup() {
        records = new ArrayList<>();
    }

    @Override
    public void elementListener(@Input final Record record) throws SQLException {
        // Only the first record of an instance does this setup, so in bulk mode that record alone
        // shapes the external table's column list.
        if (!init) {
            this.datasource = jdbcService.createDataSource(outputConfig.getDataset().getConnection(), true,
                    outputConfig.isRewriteBatchedStatements());
            lazyInit();
            if (sqldwhBlobService.isBulk(config)) {
                // The static field is overwritten by the first record of each instance in the JVM,
                // using the configured varchar length and the original-column-name flag.
                schemaQuery = sqldwhBlobService.getSchemaQuery(record, config.getOutputConfig().getVarcharLength(),
                        config.getOutputConfig().isUseOriginColumnName());
            }
            init = true;
        }
        records.add(record);
    }

    /**
     * Example: with table "sales" missing and create-if-not-exists off, this throws on the first
     * record, before anything is buffered or written.
     */
    private void lazyInit() throws SQLException {
        if (tableExist == null) {
            tableExist = JdbcService.checkTableExistence(outputConfig.getDataset().getTableName(), datasource);
        }

        if (!tableExist && !outputConfig.isCreateTableIfNotExists()) {
            throw new IllegalStateException(i18n.errorTaberDoesNotExists(outputConfig.getDataset().getTableName()));
        }
    }

    @Override
    public void afterGroup() throws SQLException {
        // In bulk mode no table is created here; the driver's createTableIfNotExist handles it
        // later with a CREATE TABLE AS SELECT.
        if (sqldwhBlobService.isBulk(config)) {
            try {
                // Per-record rejects from the manager are only logged. If the call throws, every
                // record of the group is logged as a reject carrying the exception message, and
                // the error is rethrown wrapped.
                List<Reject> discards = getQueryManager().execute(records, datasource);
                discards.stream().map(Object::toString).forEach(log::error);
            } catch (Exception e) {
                records.stream().map(r -> new Reject(e.getMessage(), r)).map(Reject::toString).forEach(log::error);
                throw new IllegalStateException(e);
            }
        } else {
            // The table must exist before the inserts below run. After one successful creation,
            // tableCreated skips this block for the later groups of this instance.
            if (!tableExist && !tableCreated.get() && outputConfig.isCreateTableIfNotExists()) {
                // The connection is used only for the DDL and is closed by try-with-resources,
                // apart from the datasource the query manager uses.
                try (Connection connection = datasource.getConnection()) {
                    getPlatform().createTableIfNotExist(connection, outputConfig.getDataset().getTableName(),
                            outputConfig.getKeys(), outputConfig.getSortStrategy(), outputConfig.getSortKeys(),
                            outputConfig.getDistributionStrategy(), outputConfig.getDistributionKeys(),
                            outputConfig.getVarcharLength(), outputConfig.isUseOriginColumnName(), records);
                    tableCreated.set(true);
                }
            }

            try {
                List<Reject> discards = getQueryManager().execute(records, datasource);
                discards.stream().map(Object::toString).forEach(log::error);
            } catch (Exception e) {
                records.stream().map(r -> new Reject(e.getMessage(), r)).map(Reject::toString).forEach(log::error);
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Only bulk mode has staged files to remove; the storage type picks the blob or the ADLS
     * clean-up.
     */
    @Override
    public void runAtDriver() {
        // for driver
        if (sqldwhBlobService.isBulk(config)) {
            if (config.getSqldwhExtendedConfig().getStorage() == Storage.BLOB) {
                cleanTempFileStorageV1();
            } else {
                cleanTempFileStorageV2();
            }
        }
    }

    /**
     * Both the account key and the account name are required before a client is built. Storage and
     * URI errors are wrapped in IllegalStateException, so the first failed delete stops the
     * clean-up.
     */
    private void cleanTempFileStorageV1() {
        AzureStorageConnectionAccount azureBlobConnection =
                config.getSqldwhExtendedConfig().getAzureStorageConnectionAccount();

        if (azureBlobConnection.getAccountKey() == null || azureBlobConnection.getAccountName() == null) {
            throw new IllegalStateException(i18n.errorVacantAccountKey());
        }

        CloudStorageAccount cloudStorageAccount = sqldwhBlobService.createStorageAccount(azureBlobConnection);
        CloudBlobClient blobClient =
                sqldwhBlobService.createCloudBlobClient(cloudStorageAccount, SQLDWHQueryManager.DEFAULT_RETRY_POLICY);

        String keyName = sqldwhBlobService.getKeyName(config, randomIdentifier);
        log.debug("keyName: {}", keyName);

        try {
            CloudBlobContainer containerReference =
                    blobClient.getContainerReference(config.getSqldwhExtendedConfig().getContainerName());
            CloudBlobDirectory dir = containerReference.getDirectoryReference(keyName);
            // Lists only the items in this run's key directory whose names begin with the given
            // prefix.
            Iterable<ListBlobItem> listBlobItems = dir.listBlobs("SQLDWH-output-");
            listBlobItems.forEach(next -> {
                // Directory entries are not CloudBlob instances, so they are skipped and only
                // files are deleted.
                if (next instanceof CloudBlob) {
                    try {
                        ((CloudBlob) next).delete();
                    } catch (StorageException e1) {
                        throw new IllegalStateException(e1);
                    }
                }
            });
        } catch (URISyntaxException | StorageException e) {
            throw new IllegalStateException(e);
        }
    }

    private void cleanTempFileStorageV2() {
        AdlsGen2Connection adlsGen2Connection = config.getSqldwhExtendedConfig().getAdlsGen2Connection();
        // Only shared-key authentication is accepted here, and any other auth method fails with
        // the same vacant-key message as a missing key or account name.
        if (adlsGen2Connection.getSharedKey() == null || adlsGen2Connection.getAccountName() == null
                || !AuthMethod.SharedKey.equals(adlsGen2Connection.getAuthMethod())) {
            throw new IllegalStateException(i18n.errorVacantAccountKey());
        }
        // Removes this run's key directory in the configured file system.
        adlsGen2Service.pathDelete(adlsGen2Connection, config.getSqldwhExtendedConfig().getFileSystem(),
                sqldwhBlobService.getKeyName(config, randomIdentifier));
    }

    /**
     * Example: table "sales" with identifier "x1" gives external table "sales_x1" and data source
     * "talend_DataSource_x1". All names are fixed by the identifier, so the later drops can
     * rebuild them without any lookup.
     */
    private void prepareVariables() {
        azureCredName = "talend_AzureStorageCredential_" + randomIdentifier;
        azureExtDataSrc = "talend_DataSource_" + randomIdentifier;
        ext_tableName = config.getOutputConfig().getDataset().getTableName() + "_" + randomIdentifier;
        tableName = config.getOutputConfig().getDataset().getTableName();
        isBLOB = config.getSqldwhExtendedConfig().getStorage().equals(Storage.BLOB);
    }

    /**
     * The steps run in dependency order: credential, data source that uses it, file format,
     * external table that uses both, optional target creation, insert, then the drops.
     */
    private void bulkload() throws SQLException {
        // Null means no record set the schema in this JVM, or a previous successful load already
        // cleared it.
        if (schemaQuery == null) {
            throw new IllegalArgumentException(i18n.errorNoRecordReceived());
        }
        prepareVariables();

        SQLDWHExtendedConfig sqldwhExtendedConfig = config.getSqldwhExtendedConfig();

        // Variables
        String azureCredIdentity = "talend";
        // Replaces the field prepareVariables just set, with a prefix chosen by storage type;
        // cleanTempSources reads this field, so it drops the credential actually created.
        azureCredName =
                isBLOB ? "talend_AzureStorageCredential_" + randomIdentifier : "talend_ADLCredential_" + randomIdentifier;
        // These locals hold the same values as the fields of the same names; the drops read the
        // fields.
        String azureExtDataSrc = "talend_DataSource_" + randomIdentifier;
        String extTableName = config.getOutputConfig().getDataset().getTableName() + "_" + randomIdentifier;
        String tableName = config.getOutputConfig().getDataset().getTableName();
        // The credential secret is the storage account key for BLOB and the ADLS shared key
        // otherwise.
        String accountKey = isBLOB ? sqldwhExtendedConfig.getAzureStorageConnectionAccount().getAccountKey()
                : sqldwhExtendedConfig.getAdlsGen2Connection().getSharedKey();

        // Connection
        JdbcService.JdbcDatasource dataSource =
                getJdbcService().createDataSource(config.getOutputConfig().getDataset().getConnection(), true, false);
        // Kept in a field so runAtDriverOnSuccess can close it in its finally block even when a
        // step throws.
        this.bulkDatasource = dataSource;
        this.conn = dataSource.getConnection();

        log.info(" Connection is set auto commit to '" + this.conn.getAutoCommit() + "'.");

        // 1,
        queryWithoutReturn("CREATE DATABASE SCOPED CREDENTIAL " + azureCredName + " WITH IDENTITY = '" + azureCredIdentity
                + "', SECRET = '" + escapeLiteral(accountKey) + "'");
        log.info(" Created Database Scoped Credential: {} WITH IDENTITY {} successfully.", azureCredName, azureCredIdentity);

        // 2,
        StringBuilder createTable = new StringBuilder();
        createTable.append("CREATE EXTERNAL DATA SOURCE ").append(azureExtDataSrc).append(" WITH (TYPE=HADOOP, LOCATION = '");
        if (isBLOB) {
            createTable.append("wasbs://").append(escapeLiteral(sqldwhExtendedConfig.getContainerName())).append('@')
                    .append(escapeLiteral(sqldwhExtendedConfig.getAzureStorageConnectionAccount().getAccountName()))
                    .append(".blob.core.windows.net', CREDENTIAL = ").append(azureCredName).append(')');
        } else {
            createTable.append("abfss://").append(escapeLiteral(sqldwhExtendedConfig.getFileSystem())).append('@')
                    .append(escapeLiteral(sqldwhExtendedConfig.getAdlsGen2Connection().getAccountName())).append('.')
                    .append(escapeLiteral(sqldwhExtendedConfig.getAdlsGen2Connection().getEndpointSuffix()))
                    .append("', CREDENTIAL = ").append(azureCredName).append(')');
        }
        queryWithoutReturn(createTable.toString());
        log.info(" Created External Data Source: {} WITH Credential {} successfully.", azureExtDataSrc, azureCredName);

        // 3,
        this.azureExtFileFormat = createFileFormat();

        // 4,
        String location = sqldwhBlobService.getKeyName(config, randomIdentifier);
        log.debug(" Creating table {}.", extTableName);
        // The location is the same key directory that runAtDriver deletes, prefixed with a slash.
        // The columns come from the shared schemaQuery.
        queryWithoutReturn("CREATE EXTERNAL TABLE " + quoteIdentifier(extTableName) + " " + schemaQuery + "  WITH (LOCATION='/"
                + escapeLiteral(location) + "', DATA_SOURCE=" + azureExtDataSrc + ", FILE_FORMAT= " + this.azureExtFileFormat + ")");
        log.info(" Created External Table : [{}] successfully.", extTableName);

        // The finally covers only the create-table and insert steps, and it drops the four
        // temporary objects whether the insert succeeds or fails.
        try {
            // 5, create Table if needed.
            createTableIfNotExist();

            // 6,
            Statement stmtInsert = this.conn.createStatement();
            log.info(" Starting INSERT into table : [{}].", tableName);
            // Copies every row visible through the external table; the returned update count is
            // only logged.
            int insertedCount = stmtInsert.executeUpdate("INSERT INTO " + quoteIdentifier(tableName) + " SELECT * FROM "
                    + quoteIdentifier(extTableName));
            stmtInsert.close();
            log.info(" INSERT into table : [{}] completed successfully.", tableName);
            log.info(" Number of Rows Inserted : {}.", insertedCount);
        } finally {
            // 7
            cleanTempSources();
        }
    }

    /**
     * Lets createTableIfNotExist treat "object already exists" as success, so a table that already
     * exists does not fail the load.
     */
    protected boolean isTableExistsCreationError(final Throwable e) {
        return e instanceof SQLException && "S0001".equalsIgnoreCase(((SQLException) e).getSQLState())
                && 2714 == ((SQLException) e).getErrorCode(); // There is already an object named '%.*ls' in the database.
    }

    /**
     * Drops go in reverse dependency order: the table uses the file format and the data source,
     * and the data source uses the credential. The first failure skips the rest and is only
     * logged, so it never replaces the outcome of the insert.
     */
    private void cleanTempSources() {
        // drop all those temp
        try {
            this.queryWithoutReturn("DROP EXTERNAL TABLE " + quoteIdentifier(ext_tableName));
            log.info(" Dropped External Table : [{}] successfully.", ext_tableName);

            this.queryWithoutReturn("DROP EXTERNAL FILE FORMAT " + quoteIdentifier(azureExtFileFormat));
            log.info(" Dropped External File Format : [{}] successfully.", azureExtFileFormat);

            this.queryWithoutReturn("DROP EXTERNAL DATA SOURCE " + quoteIdentifier(azureExtDataSrc));
            log.info(" Dropped External Data Source : [{}] successfully.", azureExtDataSrc);

            this.queryWithoutReturn("DROP DATABASE SCOPED CREDENTIAL " + quoteIdentifier(azureCredName));
            log.info(" Dropped Database Scoped Credential : [{}] successfully.", azureCredName);
        } catch (SQLException e) {
            log.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Non-bulk runs return at once because their rows were already written in afterGroup.
     */
    @Override
    public void runAtDriverOnSuccess() {
        // only driver of bulk mode can do this.
        if (!sqldwhBlobService.isBulk(config)) {
            return;
        }
        try {
            bulkload();
        } catch (SQLException e) {
            throw ErrorFactory.toIllegalStateException(e);
        } finally {
            try {
                if (this.conn != null) {
                    this.conn.close();
                }
            } catch (SQLException e) {
                log.error(e.getLocalizedMessage());
            }
            closeQuietly(this.bulkDatasource);
            this.bulkDatasource = null;
            schemaQuery = null;
        }
    }

    /**
     * A null datasource is ignored, and close errors are logged as warnings rather than thrown, so
     * clean-up in finally blocks cannot hide an earlier exception.
     */
    private static void closeQuietly(final JdbcService.JdbcDatasource dataSource) {
        if (dataSource == null) {
            return;
        }
        try {
            dataSource.close();
        } catch (Exception e) {
            log.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Requires conn to be opened by bulkload first; each call uses a new statement that is closed
     * even when execution fails.
     */
    private void queryWithoutReturn(String query) throws SQLException {
        try (Statement statement = this.conn.createStatement()) {
            statement.execute(query);
        }
    }

    /**
     * Example: O'Brien becomes O''Brien. A null value stays null and then shows up as the text
     * null when concatenated.
     */
    private static String escapeLiteral(final String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Example: a]b becomes [a]]b]. A null name becomes [null] through String.valueOf.
     */
    private static String quoteIdentifier(final String name) {
        return "[" + String.valueOf(name).replace("]", "]]") + "]";
    }

    /**
     * Runs only when create-if-not-exists is set. The CREATE TABLE AS SELECT with WHERE 1=2 copies
     * the external table's columns and copies no rows.
     */
    private void createTableIfNotExist() throws SQLException {
        if (config.getOutputConfig().isCreateTableIfNotExists()) {
            SQLDWHExtendedConfig azureBlobConnection = config.getSqldwhExtendedConfig();
            String dwTableOptions;
            // A clustered index takes the configured column list as given. Any other table option
            // uses its string form with underscores turned into spaces, followed by a comma.
            if (TableOption.CLUSTERED_INDEX.equals(azureBlobConnection.getTableOption())) {
                dwTableOptions = "CLUSTERED INDEX (" + azureBlobConnection.getIndexColumns() + "), ";
            } else {
                dwTableOptions = azureBlobConnection.getTableOption().toString().replaceAll("_", " ") + ", ";
            }

            String dwDistributionOptions = "DISTRIBUTION = %s";
            DistributionOption distributionOption = azureBlobConnection.getDistributionOption();
            // HASH wraps the configured column name. Any other option is put into the template
            // through its string form.
            if (DistributionOption.HASH.equals(distributionOption)) {
                dwDistributionOptions = String.format(dwDistributionOptions,
                        "HASH(" + azureBlobConnection.getDistributionColumnName() + ")");
            } else {
                dwDistributionOptions = String.format(dwDistributionOptions, distributionOption);
            }

            String dwPartitionPrepare = ", PARTITION ( %s RANGE %s FOR VALUES (%s) )";
            // Only the partition column is bracket-quoted; the range and boundary values go in as
            // configured. With partitioning off, this adds nothing.
            String dwPartition = azureBlobConnection.isEnablePartition()
                    ? String.format(dwPartitionPrepare, quoteIdentifier(azureBlobConnection.getPartitionColumnName()),
                            azureBlobConnection.getRange(), azureBlobConnection.getPartitionforValues())
                    : "";

            log.debug(" Creating table '{}'.", tableName);
            try {
                queryWithoutReturn("CREATE TABLE " + quoteIdentifier(tableName) + " WITH (" + dwTableOptions + dwDistributionOptions
                        + dwPartition + ") AS SELECT * FROM " + quoteIdentifier(ext_tableName) + " WHERE 1=2");
            } catch (SQLException e) {
                // An already-existing table is ignored and execution falls through to the success
                // log. Any other SQL error is logged and rethrown.
                if (!isTableExistsCreationError(e)) {
                    log.error(" ", e.getMessage());
                    throw e;
                }
            }
            log.debug("Create table '{}' has succeeded.", tableName);
        }
    }

    /**
     * Returns the format name, which bulkload stores for the external table and for the later
     * drop.
     */
    private String createFileFormat() throws SQLException {
        FileFormat fileFormat = config.getSqldwhExtendedConfig().getFileFormat();

        String stringDelimiter = fileFormat.getSTRING_DELIMITER();
        // A null or empty string delimiter leaves its clause out. Otherwise the clause ends in a
        // comma, so it fits in front of DATE_FORMAT.
        if (stringDelimiter != null && !stringDelimiter.isEmpty()) {
            stringDelimiter = "STRING_DELIMITER = '" + escapeLiteral(stringDelimiter) + "',";
        } else {
            stringDelimiter = "";
        }

        String azureExtFileFormat = "talend_FileFormat_" + randomIdentifier;
        String query = "CREATE EXTERNAL FILE FORMAT %s WITH (FORMAT_TYPE = DelimitedText, FORMAT_OPTIONS "
                + "(FIELD_TERMINATOR = '%s', %sDATE_FORMAT = 'yyyy-MM-dd HH:mm:ss.fffffff'))";

        queryWithoutReturn(
                String.format(query, azureExtFileFormat, escapeLiteral(fileFormat.getFIELD_TERMINATOR()), stringDelimiter));
        log.info(" Created External File Format: {} successfully.", azureExtFileFormat);

        return azureExtFileFormat;
    }

    /**
     * Closes only the record-side datasource from elementListener; the bulk datasource is closed
     * by runAtDriverOnSuccess.
     */
    @Override
    public void preDestroy() {
        closeQuietly(this.datasource);
        this.datasource = null;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    public JdbcService getJdbcService() {
        return jdbcService;
    }

}
