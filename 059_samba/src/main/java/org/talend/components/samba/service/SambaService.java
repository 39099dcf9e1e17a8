/*
 * Provides the framework-facing services for the Samba components: schema discovery for file
 * listings, a connection health check, and creation and closing of connection helpers. It also
 * builds the SMB client with fixed timeouts. Two helpers serve SambaConnectionHelper: one closes
 * any number of resources, and one creates nested folders. Helpers created here call back into
 * this service for their client, for closing and for folder creation.
 */
package org.talend.components.samba.service;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.common.SmbPath;
import com.hierynomus.smbj.share.DiskShare;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.stream.service.CommonIOActionService;
import org.talend.components.samba.common.SambaConnection;
import org.talend.components.samba.common.SambaDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.connection.CloseConnection;
import org.talend.sdk.component.api.service.connection.CloseConnectionObject;
import org.talend.sdk.component.api.service.connection.CreateConnection;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;
import org.talend.sdk.component.runtime.record.RecordBuilderFactoryImpl;

@Slf4j
@Service
public class SambaService extends CommonIOActionService {

    @Service
    private I18n i18n;

    public static final String SAMBA_HEALTH_CHECK = "ACTION_HEALTH_CHECK";

    public static final String DISCOVER_SCHEMA = "DISCOVER_SCHEMA";

    /**
     * Returns a fixed schema of seven nullable fields whose names and types mirror the records
     * built by SambaConnectionHelper.buildRecord.
     */
    @DiscoverSchema(DISCOVER_SCHEMA)
    public Schema addColumns(@Option("dataSet") final SambaDataset dataSet) {

        RecordBuilderFactoryImpl builderFactory = new RecordBuilderFactoryImpl(null);
        Schema.Builder schemaBuilder = builderFactory.newSchemaBuilder(Schema.Type.RECORD);

        schemaBuilder.withEntry(builderFactory.newEntryBuilder().withName("FileName").withType(Schema.Type.STRING).withNullable(true)
                .build());
        schemaBuilder.withEntry(builderFactory.newEntryBuilder().withName("FileName_with_Path").withType(Schema.Type.STRING)
                .withNullable(true).build());
        schemaBuilder
                .withEntry(builderFactory.newEntryBuilder().withName("Length").withType(Schema.Type.LONG).withNullable(true).build());
        schemaBuilder.withEntry(builderFactory.newEntryBuilder().withName("Change_Time").withType(Schema.Type.DATETIME)
                .withNullable(true).build());
        schemaBuilder.withEntry(builderFactory.newEntryBuilder().withName("Creation_Time").withType(Schema.Type.DATETIME)
                .withNullable(true).build());
        schemaBuilder.withEntry(builderFactory.newEntryBuilder().withName("Last_Access_Time").withType(Schema.Type.DATETIME)
                .withNullable(true).build());
        schemaBuilder.withEntry(builderFactory.newEntryBuilder().withName("Last_Write_Time").withType(Schema.Type.DATETIME)
                .withNullable(true).build());

        return schemaBuilder.build();
    }

    /**
     * Connects and authenticates, then the helper's close runs at the end of the try and releases
     * everything; any exception, whether from connecting, authenticating or closing, yields KO
     * with its message.
     */
    @HealthCheck(SAMBA_HEALTH_CHECK)
    public HealthCheckStatus checkConnection(final SambaConnection sambaConn) {
        try (SambaConnectionHelper helper = new SambaConnectionHelper(this)) {
            helper.getConnection(sambaConn);
        } catch (Exception e) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, e.getLocalizedMessage());
        }
        return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.connectionOk());
    }

    @CreateConnection
    public SambaConnectionHelper getConnection(@Option("configuration") SambaConnection sambaConnection) {
        SambaConnectionHelper helper = new SambaConnectionHelper(this);
        helper.getConnection(sambaConnection);
        return helper;
    }

    public SMBClient getClient() {
        // Each call returns a new client, with transaction and read/write timeouts of 120 seconds
        // and a socket timeout of 180 seconds.
        SmbConfig config = SmbConfig.builder().withTransactTimeout(120, TimeUnit.SECONDS).withTimeout(120, TimeUnit.SECONDS) // Timeout
                // sets
                // Read
                // and
                // Write
                // timeout
                .withSoTimeout(180, TimeUnit.SECONDS) // Socket
                .build();
        return new SMBClient(config);
    }

    @CloseConnection
    public CloseConnectionObject closeConnection() {
        return new CloseConnectionObject() {

            // The no-argument getConnection here is the CloseConnectionObject's accessor for the
            // handed object, not this service's method, which takes a connection setting.
            @Override
            public boolean close() {
                // Closes everything the handed helper holds, session and client included.
                return ((SambaConnectionHelper) getConnection()).release(false);
            }
        };
    }

    /**
     * Each argument that is a Closeable is closed in order; nulls and other types are skipped, and
     * a failing close is only logged, so the remaining ones still get closed.
     */
    public boolean closeAll(Object... closeable) {
        for (Object o : closeable) {
            if (o instanceof Closeable) {
                try {
                    ((Closeable) o).close();
                } catch (IOException e) {
                    log.info("Close connection fail with: ", e);
                }
            }
        }
        return true;
    }

    /**
     * Recurses up until an existing ancestor is found, then creates folders on the way back down:
     * for "a/b/c" with only "a" present, it creates "a/b" and then "a/b/c".
     */
    public void mkdirs(DiskShare diskShare, SmbPath path) throws SMBApiException {
        if (!diskShare.folderExists(path.getPath())) {
            mkdirs(diskShare, path.getParent()); // Creates missing ancestor directories first.
            diskShare.mkdir(path.getPath());
        }
    }
}
