/*
 * Provides the JDBC output component that, for a Redshift connection with the bulk-load action,
 * hands batch writing to RedshiftBulkQueryManager; otherwise it uses the factory's query manager.
 * For bulk load, runAtDriver runs before the workers: it checks the bucket and upload directory,
 * removes leftover working files and creates an empty working-folder object. The workers then
 * upload their gzip files into that folder. runAtDriverOnSuccess then runs a Redshift COPY over
 * those files, logs rows from stl_load_commits, commits, and optionally vacuums and analyzes. It
 * finally deletes the working folder's objects. The redshift and bulk-load test appears in the
 * constructor and both driver hooks, so no S3 work happens in other modes.
 */
package org.talend.components.jdbc.ee.redshift.output;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.jdbc.configuration.OutputConfig;
import org.talend.components.jdbc.ee.IOutputExtended;
import org.talend.components.jdbc.ee.OutputExtendedConfig;
import org.talend.components.jdbc.ee.redshift.service.S3AWS;
import org.talend.components.jdbc.output.Output;
import org.talend.components.jdbc.output.platforms.Platform;
import org.talend.components.jdbc.output.statement.QueryManager;
import org.talend.components.jdbc.output.statement.QueryManagerFactory;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Version(3)
@Icon(value = Icon.IconType.CUSTOM, custom = "datastore-connector")
@Documentation("JDBC Output component EE.")
public class RedshiftOutputExtended extends Output implements Serializable, IOutputExtended {

    private static final Logger log = LoggerFactory.getLogger(RedshiftOutputExtended.class);

    @Getter
    private OutputExtendedConfig config;

    @Getter
    private QueryManager queryManager;

    /**
     * the platform, will get it from jdbcService with configuration.
     */
    private Platform platform;

    /**
     * Subfolder appended to the upload directory; the bulk query manager uses it to build its
     * object keys, so both sides must agree.
     */
    public static final String WORKING_DIR = "redshift-bulk-load";

    public RedshiftOutputExtended(@Option("configuration") final OutputExtendedConfig configuration,
            final JdbcService jdbcService, final I18nMessage i18n) {
        super(configuration.getOutputConfig(), jdbcService, i18n);
        this.config = configuration;

        this.platform = jdbcService.getPlatformService().getPlatform(configuration.getOutputConfig().getDataset().getConnection());

        // Locale.ROOT keeps the lowercase conversion independent of the default locale, so
        // "REDSHIFT" still matches under a Turkish locale, for example.
        String db = configuration.getOutputConfig().getDataset().getConnection().getDbType().toLowerCase(Locale.ROOT);
        if ("redshift".equals(db)
                && OutputConfig.ActionOnData.BULK_LOAD.equals(configuration.getOutputConfig().getActionOnData())) {
            queryManager = new RedshiftBulkQueryManager(configuration, jdbcService, i18n);
        } else {
            queryManager = QueryManagerFactory.getQueryManager(platform, i18n, configuration.getOutputConfig());
        }
    }

    @Override
    public void runAtDriver() {
        // check s3, upload directory, ...
        String db = config.getOutputConfig().getDataset().getConnection().getDbType().toLowerCase(Locale.ROOT);
        if ("redshift".equals(db)
                && OutputConfig.ActionOnData.BULK_LOAD.equals(config.getOutputConfig().getActionOnData())) {
            // This first client has no bucket region and only checks that the bucket exists. It is
            // shut down in the finally block even when the check throws.
            final AmazonS3 amazonS3 = S3AWS.s3Client(config.getS3Connection());
            try {
                if (!amazonS3.doesBucketExistV2(config.getS3Bucket())) {
                    throw new IllegalStateException("S3 bucket not found '" + config.getS3Bucket() + "'");
                }
            } finally {
                amazonS3.shutdown();
            }

            final AmazonS3 client = S3AWS.s3clientWithBucketRegion(config.getS3Connection(), config.getS3Bucket());
            try {
                // The upload directory must exist as an object key of its own (a folder marker),
                // otherwise the run stops before any upload.
                if (!client.doesObjectExist(config.getS3Bucket(), config.getUploadDirectory())) {
                    throw new IllegalStateException("Upload directory '" + config.getUploadDirectory()
                            + "' either doesn't exist in bucket '" + config.getS3Bucket() + "' or is not empty");
                }

                // ensure there is no remaining files, for this we check any object in the upload folder
                // this to be sure there is no multiple files taken by mistake at the end
                final String prefix = config.getUploadDirectory() + WORKING_DIR + "/";
                // Clears files left by an earlier run. Without this, the prefix-based COPY would
                // load them again together with the new ones.
                if (client.doesObjectExist(config.getS3Bucket(), prefix)) {
                    deleteAllObjects(client, config.getS3Bucket(), prefix);
                }
                // create the working sub folder as an empty object
                final ObjectMetadata metadata = new ObjectMetadata();
                // An explicit zero length lets the SDK send the empty stream without having to
                // determine its size first; the trailing slash makes the key act as a folder.
                metadata.setContentLength(0);
                client.putObject(new PutObjectRequest(config.getS3Bucket(), config.getUploadDirectory() + WORKING_DIR + "/",
                        new ByteArrayInputStream(new byte[0]), metadata));

            } finally {
                client.shutdown();
            }
        }
    }

    @Override
    public void runAtDriverOnSuccess() {
        String db = config.getOutputConfig().getDataset().getConnection().getDbType().toLowerCase(Locale.ROOT);
        if ("redshift".equals(db)
                && OutputConfig.ActionOnData.BULK_LOAD.equals(config.getOutputConfig().getActionOnData())) {
            // copy the uploaded files into the table, then log the load status from stl_load_commits
            AmazonS3 client = null;
            try {
                client = S3AWS.s3clientWithBucketRegion(config.getS3Connection(), config.getS3Bucket());
                try (final JdbcService.JdbcDatasource dataSource = getJdbcService()
                        .createDataSource(config.getOutputConfig().getDataset().getConnection());) {
                    try (final Connection connection = dataSource.getConnection();) {
                        try (final Statement statement = connection.createStatement()) {
                            // COPY loads every object whose key begins with upload directory +
                            // WORKING_DIR + "/redshift-output-", which covers all files uploaded
                            // by the workers. It reads them as gzip from the bucket's region with
                            // automatic date and time formats. NOLOAD is added when input
                            // validation is on, and an invalid-character replacement is added when
                            // configured.
                            statement.execute("copy " + config.getOutputConfig().getDataset().getTableName() + '\n' + "from 's3://"
                                    + config.getS3Bucket() + "/" + config.getUploadDirectory() + WORKING_DIR
                                    + "/redshift-output-'\n" + "access_key_id '" + config.getS3Connection().getAccessKey() + "'\n"
                                    + "secret_access_key '" + config.getS3Connection().getSecretKey() + "'\n" + "gzip\n"
                                    + "region as '" + client.getRegion().toAWSRegion().getName() + "'\n" + "timeformat 'auto'\n"
                                    + "dateformat 'auto'\n" + "compupdate off\n" + (config.isInputValidation() ? "NOLOAD\n" : "")
                                    + (config.isUseInvalidCharReplacement()
                                            ? "acceptinvchars as '" + config.getInvalidCharReplacement() + "'\n"
                                            : ""));
                        }

                        // Lists load-commit rows for any file name containing "redshift-output-",
                        // newest query first; the rows are only logged and do not affect the
                        // outcome.
                        try (Statement statement = connection.createStatement();
                                ResultSet resultSet = statement
                                        .executeQuery("select query, trim(filename) as filename, curtime, status "
                                                + "from stl_load_commits where filename like '%redshift-output-%' "
                                                + "order by query desc")) {
                            log.info("LOAD RESULT");
                            log.info("Query\t\t| Current time\t\t| Status\t\t| File name");
                            while (resultSet.next()) {
                                int query = resultSet.getInt("query");
                                String file = resultSet.getString("filename");
                                Date curtime = resultSet.getDate("curtime");
                                String status = resultSet.getString("status");
                                log.info(query + "\t\t| " + curtime + "\t\t| " + status + "\t\t\t\t| " + file);
                            }
                        }

                        // Commits the COPY on this connection before a second connection is opened
                        // for maintenance.
                        connection.commit();
                    } catch (final SQLException e) {
                        throw new IllegalStateException(e);
                    }

                    try (final Connection connection = dataSource.getConnection()) {
                        // Auto-commit is turned on because Redshift does not allow VACUUM inside a
                        // transaction block.
                        connection.setAutoCommit(true);
                        if (config.isVacuum()) {
                            try (final Statement statement = connection.createStatement()) {
                                statement.execute("vacuum;");
                                statement.execute("analyze;");
                            }
                        }
                    } catch (final SQLException e) {
                        throw new IllegalStateException(e);
                    }
                } finally {
                    // Runs whether or not the COPY succeeded, so the working folder, including its
                    // marker object, is emptied for the next run.
                    final String prefix = config.getUploadDirectory() + WORKING_DIR + "/";
                    if (client.doesObjectExist(config.getS3Bucket(), prefix)) {
                        deleteAllObjects(client, config.getS3Bucket(), prefix);
                    }
                }
            } finally {
                // The client can still be null here when its creation itself threw.
                if (client != null) {
                    client.shutdown();
                }
            }
        }
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    /**
     * Deletes every object under the prefix, one page of the listing at a time. It keeps calling
     * listNextBatchOfObjects while the listing reports truncation, so folders larger than one page
     * are cleared too.
     */
    private static void deleteAllObjects(final AmazonS3 client, final String bucket, final String prefix) {
        ObjectListing listing = client.listObjects(bucket, prefix);
        while (true) {
            listing.getObjectSummaries().forEach(o -> client.deleteObject(bucket, o.getKey()));
            if (!listing.isTruncated()) {
                return;
            }
            listing = client.listNextBatchOfObjects(listing);
        }
    }
}
