/*
 * Builds Google Cloud Bigtable admin and data clients from a datastore. When
 * BIGTABLE_EMULATOR_HOST is set, the clients point at that emulator; otherwise they point at the
 * service, using service-account credentials read from the datastore. getFamilyNamesList and
 * createRefConnection get their clients through getTableAdminClient and getDataClient, which share
 * one emulator lookup and one credential path. createRefConnection pairs both clients in a
 * BigTableConnectionWrapper flagged as a reference connection, and closeConnection returns the
 * object that later closes that pair. Callers of the plain getters own the client they receive and
 * must close it, as getFamilyNamesList does with try-with-resources.
 */
package org.talend.components.bigtable.service;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigtable.admin.v2.BigtableTableAdminClient;
import com.google.cloud.bigtable.admin.v2.BigtableTableAdminSettings;
import com.google.cloud.bigtable.admin.v2.models.ColumnFamily;
import com.google.cloud.bigtable.data.v2.BigtableDataClient;
import com.google.cloud.bigtable.data.v2.BigtableDataSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.talend.components.bigtable.common.BigTableConnectionWrapper;
import org.talend.components.bigtable.dataset.BigtableDataset;
import org.talend.components.bigtable.datastore.BigtableDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.connection.CloseConnection;
import org.talend.sdk.component.api.service.connection.CloseConnectionObject;
import org.talend.sdk.component.api.service.connection.CreateConnection;

@Service
public class BigtableService implements Serializable {

    /**
     * Looked up first as a system property and then as an environment variable, so a -D setting
     * wins over the environment.
     */
    public static final String EMULATOR_HOST = "BIGTABLE_EMULATOR_HOST";

    @Service
    private I18nMessages i18n;

    public BigtableTableAdminClient getTableAdminClient(BigtableDatastore datastore) {
        try {
            final String emulator = emulatorHost();
            // With an emulator the builder comes from newBuilderForEmulator and no credentials are
            // read, so datastore.getGoogleCredentials() is not used then. Project and instance ids
            // are set on either branch.
            final BigtableTableAdminSettings tableAdminSettings = (emulator != null
                    ? BigtableTableAdminSettings.newBuilderForEmulator(emulatorHostName(emulator), emulatorPort(emulator))
                    : BigtableTableAdminSettings
                            .newBuilder()
                            .setCredentialsProvider(getCredentialsProvider(datastore.getGoogleCredentials())))
                    .setProjectId(datastore.getProjectName())
                    .setInstanceId(datastore.getInstanceId())
                    .build();
            return BigtableTableAdminClient.create(tableAdminSettings);
        } catch (IOException e) {
            // Only IOException is turned into a ComponentException here; a malformed emulator
            // value or a credentials failure surfaces as its own runtime exception.
            throw new ComponentException(i18n.couldNotCreateTableAdminClient(e.getMessage()), e);
        }
    }

    /**
     * Mirrors getTableAdminClient for the data API, so for the same datastore both clients target
     * the same emulator, or the same project, instance and credentials.
     */
    public BigtableDataClient getDataClient(BigtableDatastore datastore) {
        try {
            final String emulator = emulatorHost();
            final BigtableDataSettings dataSettings = (emulator != null
                    ? BigtableDataSettings.newBuilderForEmulator(emulatorHostName(emulator), emulatorPort(emulator))
                    : BigtableDataSettings
                            .newBuilder()
                            .setCredentialsProvider(getCredentialsProvider(datastore.getGoogleCredentials())))
                    .setProjectId(datastore.getProjectName())
                    .setInstanceId(datastore.getInstanceId())
                    .build();
            return BigtableDataClient.create(dataSettings);
        } catch (IOException e) {
            throw new ComponentException(i18n.couldNotCreateDataClient(e.getMessage()), e);
        }
    }

    /**
     * The client's emulator setting, host:port of a Bigtable emulator: this system property, else the environment
     * variable of the same name. An emulator's channel is plaintext and takes no credentials, so none are read then.
     */
    private static String emulatorHost() {
        return System.getProperty(EMULATOR_HOST, System.getenv(EMULATOR_HOST));
    }

    /**
     * Splits on the last colon so hosts that contain colons keep them: "::1:8086" gives host "::1"
     * and port 8086, and "localhost:8086" gives "localhost". A value with no colon makes
     * substring(0, -1) throw.
     */
    private static String emulatorHostName(final String hostAndPort) {
        return hostAndPort.substring(0, hostAndPort.lastIndexOf(':'));
    }

    /**
     * Parses everything after the last colon; a non-numeric port throws NumberFormatException.
     */
    private static int emulatorPort(final String hostAndPort) {
        return Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(':') + 1));
    }

    public List<String> getTableNames(BigtableTableAdminClient tableAdminClient) {
        return tableAdminClient.listTables();
    }

    /**
     * Opens a short-lived admin client from the dataset's datastore, reads the table's column
     * family ids, and closes the client when the try block ends, even on failure.
     */
    public List<String> getFamilyNamesList(BigtableDataset datastet) {
        try (final BigtableTableAdminClient tableAdminClient = getTableAdminClient(datastet.getDatastore())) {
            return tableAdminClient
                    .getTable(datastet.getTableName())
                    .getColumnFamilies()
                    .stream()
                    .map(ColumnFamily::getId)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The argument is the key's JSON content itself, not a path: its bytes, taken in the platform
     * default charset, are parsed as service account credentials, which stay fixed for the
     * client's lifetime.
     */
    private CredentialsProvider getCredentialsProvider(String serviceAccountFile) {
        try {
            return FixedCredentialsProvider.create(ServiceAccountCredentials
                    .fromStream(new ByteArrayInputStream(serviceAccountFile.getBytes())));
        } catch (IOException e) {
            throw new ComponentException(i18n.couldNotCreateCredentialsProvider(), e);
        }
    }

    /**
     * Reference Connection.
     *
     * @param connection bigtable datastore configuration
     * @return bigtable connection
     */
    @CreateConnection("Bigtable")
    public BigTableConnectionWrapper createRefConnection(@Option("configuration") final BigtableDatastore connection) {
        // Both clients are built before the wrapper exists. setRefConnectionUsed(true) tells
        // BigtableSource to use this pair rather than create its own, and to leave closing it to
        // closeConnection.
        try {
            final BigtableDataClient dataClient = getDataClient(connection);
            final BigtableTableAdminClient adminClient = getTableAdminClient(connection);
            BigTableConnectionWrapper connectionWrapper = new BigTableConnectionWrapper(dataClient, adminClient);
            connectionWrapper.setRefConnectionUsed(true);
            return connectionWrapper;
        } catch (Exception e) {
            // Any failure, including one from building the data client, is reported with the
            // table-admin message and USER origin.
            throw new ComponentException(
                    ComponentException.ErrorOrigin.USER,
                    i18n.couldNotCreateTableAdminClient(e.getMessage()));
        }
    }

    /**
     * Close Connection.
     *
     * @return close connection object closing the admin and data clients.
     */
    @CloseConnection
    public CloseConnectionObject closeConnection() {
        return new CloseConnectionObject() {

            @Override
            public boolean close() {
                // getConnection() can be null when no connection was created, and then nothing is
                // closed. Otherwise the admin client is closed before the data client; true is
                // returned either way.
                Optional
                        .ofNullable(getConnection())
                        .map(BigTableConnectionWrapper.class::cast)
                        .ifPresent(connection -> {
                            connection.getAdminConnection().close();
                            connection.getDataConnection().close();
                        });

                return true;
            }
        };
    }
}
