/*
 * Runs the output bulk component with its staged files in Azure Blob storage and checks what it
 * leaves in the container. Setup probes the local emulator, creates the "stage" container, signs
 * an account SAS token for the job and points the JDK's HTTP proxy properties at a local blob
 * endpoint proxy. The test then lists the container directly with the account key. The static
 * fields are set once in start and shared by the test and by stop.
 */
package org.talend.components.snowflake.ee.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringReader;
import java.net.Socket;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.api.runner.ComponentJob;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.TSnowflakeOutputBulkDefinition;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.SharedAccessAccountPermissions;
import com.microsoft.azure.storage.SharedAccessAccountPolicy;
import com.microsoft.azure.storage.SharedAccessAccountResourceType;
import com.microsoft.azure.storage.SharedAccessAccountService;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import servers.azureblob.BlobEndpointProxy;

/**
 * The staged files in Azure Blob: Azurite on 127.0.0.1:10000 (.ci/start-azurite.sh), reached through the JDK's HTTP
 * proxy setting and the blob endpoint proxy. Without Azurite it is skipped, except under CI=true where it fails.
 */
class AzureStorageJobsTest {

    /**
     * Account name used both in the connection string of the test's own client and as the job's
     * accountName setting.
     */
    private static final String ACCOUNT = "devstoreaccount1";

    /** Azurite's published development key. */
    private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    /**
     * Stays null unless start gets past the probe; stop relies on this to know whether any proxy
     * property was set.
     */
    private static BlobEndpointProxy proxy;

    /**
     * Container opened with the account key, used only to list what the job staged.
     */
    private static CloudBlobContainer container;

    /**
     * Account SAS token handed to the job in place of the key.
     */
    private static String sas;

    @BeforeAll
    static void start() throws Exception {
        boolean up;
        // Opening a TCP connection is the whole probe: a refused connect lands in the catch and
        // marks the emulator down.
        try (Socket ignored = new Socket("127.0.0.1", 10000)) {
            up = true;
        } catch (java.io.IOException e) {
            up = false;
        }
        // Under CI=true a missing emulator fails the run instead of skipping it.
        if (!up && "true".equals(System.getenv("CI"))) {
            throw new IllegalStateException("Azurite is not running on 127.0.0.1:10000 (.ci/start-azurite.sh)");
        }
        // A failed assumption in @BeforeAll skips every test of the class.
        Assumptions.assumeTrue(up, "Azurite is not running on 127.0.0.1:10000");
        CloudStorageAccount account = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=" + ACCOUNT
                + ";AccountKey=" + KEY + ";BlobEndpoint=http://127.0.0.1:10000/" + ACCOUNT);
        container = account.createCloudBlobClient().getContainerReference("stage");
        container.createIfNotExists();
        SharedAccessAccountPolicy policy = new SharedAccessAccountPolicy();
        policy.setServices(EnumSet.of(SharedAccessAccountService.BLOB));
        policy.setResourceTypes(EnumSet.allOf(SharedAccessAccountResourceType.class));
        // Blob service only, every resource type, and permissions covering staging as well as
        // listing and clearing a folder; the token lasts one hour from setup.
        policy.setPermissions(EnumSet.of(SharedAccessAccountPermissions.READ, SharedAccessAccountPermissions.WRITE,
                SharedAccessAccountPermissions.DELETE, SharedAccessAccountPermissions.LIST, SharedAccessAccountPermissions.CREATE,
                SharedAccessAccountPermissions.ADD));
        policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 3_600_000L));
        sas = account.generateSharedAccessSignature(policy);
        proxy = new BlobEndpointProxy("http://127.0.0.1:10000");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.start()));
        System.setProperty("http.nonProxyHosts", "localhost|127.*");
    }

    @AfterAll
    static void stop() {
        // The properties are cleared only when the proxy was started, since a skipped setup set
        // none of them.
        if (proxy != null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop();
        }
    }

    @Test
    void outputBulkStagesInAzureBlob() throws Exception {
        Map<String, String> settings = new java.util.LinkedHashMap<>();
        settings.put("schema.schema", SnowflakeBulkJobsTest.SCHEMA);
        settings.put("storageProperties.storage", "AZURE");
        settings.put("storageProperties.azureConnection.protocol", "HTTP");
        settings.put("storageProperties.azureConnection.accountName", ACCOUNT);
        settings.put("storageProperties.azureConnection.container", "stage");
        settings.put("storageProperties.azureConnection.sasToken", sas);
        settings.put("storageProperties.azureConnection.folder", "ob");
        // The container is only created if absent and outlives the run, while the assertion below
        // expects a single blob under "ob/"; REPLACE is the folder action chosen for that case.
        settings.put("nonEmptyStorageFolderAction", "REPLACE");
        Map<String, Object> out = new ComponentJob().run(new TSnowflakeOutputBulkDefinition(), settings,
                ComponentJob.readRows(new StringReader(SnowflakeBulkJobsTest.ROWS)));
        // NB_LINE counts all three input rows, the one whose AMOUNT is "abc" included.
        assertEquals(3, out.get("NB_LINE"));
        // The second argument true asks for a flat listing of the "ob/" prefix, so blobs in nested
        // folders are counted too; the three rows must end up in one blob.
        List<?> blobs = java.util.stream.StreamSupport.stream(container.listBlobs("ob/", true).spliterator(), false)
                .collect(java.util.stream.Collectors.toList());
        assertEquals(1, blobs.size());
        assertFalse(blobs.get(0).toString().isEmpty());
    }
}
