package org.talend.components.aws.s3;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.aws.SettingHelper;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.utils.SdkAutoCloseable;

@Slf4j
public class S3Service {

    /**
     * Clients are cached per SettingHelper, relying on its equals and hashCode. Sync clients are
     * kept in a separate pool for each crossRegionAccessEnabled value. The plain HashMap gives no
     * guarding against concurrent callers.
     */
    Map<SettingHelper, S3Client> syncPool = new HashMap<>();

    Map<SettingHelper, S3Client> crossRegionSyncPool = new HashMap<>();

    public S3Client getSyncClient(SettingHelper awsProperties, boolean  crossRegionAccessEnabled) {
        // A cache hit returns the existing client without rebuilding it.
        Map<SettingHelper, S3Client> pool = crossRegionAccessEnabled ? crossRegionSyncPool : syncPool;
        if (pool.get(awsProperties) != null) return pool.get(awsProperties);
        S3Client s3Client = null;
        try {
            s3Client = new S3ClientProvider(awsProperties).createSyncS3Client(crossRegionAccessEnabled);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        log.info("S3 client class: " + s3Client.getClass().getName());
        pool.put(awsProperties, s3Client);
        return s3Client;
    }

    Map<SettingHelper, S3AsyncClient> asyncPool = new HashMap<>();

    public S3AsyncClient getAsyncClient(SettingHelper awsProperties) {
        if (asyncPool.get(awsProperties) != null) return asyncPool.get(awsProperties);
        S3AsyncClient s3Client = null;
        try {
            s3Client = new S3ClientProvider(awsProperties).createAsyncS3Client();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        log.debug("S3 client class: " + s3Client.getClass().getName());
        asyncPool.put(awsProperties, s3Client);
        return s3Client;
    }

    public boolean close(SettingHelper awsProperties) {
        // The clients for the key are removed from the pools and closed, so later get calls build
        // new clients. The method always returns true.
        Optional.ofNullable(asyncPool.remove(awsProperties)).ifPresent(SdkAutoCloseable::close);
        Optional.ofNullable(syncPool.remove(awsProperties)).ifPresent(SdkAutoCloseable::close);
        Optional.ofNullable(crossRegionSyncPool.remove(awsProperties)).ifPresent(SdkAutoCloseable::close);
        return true;
    }
}
