/*
 * Builds synchronous and asynchronous AWS SDK S3 clients from S3 connection properties. Both
 * factory methods first call getSettingHelper, which copies the static access and secret keys, the
 * region and a client-configuration map into a SettingHelper. When assume role is on, it also
 * fetches temporary STS credentials right away and stores them in the caller's
 * StorageCredentialsCache as a side effect. The configuration map holds either only the retry
 * count or the user's option/value table.
 */
package org.talend.components.snowflake.ee.runtime;

import java.util.HashMap;
import java.util.List;

import org.talend.components.aws.CredentialsProviderUtil;
import org.talend.components.aws.SettingHelper;
import org.talend.components.aws.s3.S3Service;
import org.talend.components.snowflake.ee.s3.AssumeRoleProperties;
import org.talend.components.snowflake.ee.s3.S3Properties;
import org.talend.components.snowflake.ee.s3.S3Region;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sts.model.Credentials;

public class S3Connection {

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(S3Connection.class);

    /**
     * Every call with assume role enabled requests new temporary credentials and overwrites the
     * ones held in the cache, so building a sync and an async client fetches them twice.
     */
    private static SettingHelper getSettingHelper(S3Properties s3ConnectionProps,
            StorageConnector.StorageCredentialsCache storageCredentialsCache) {
        SettingHelper settingHelper = new SettingHelper();
        settingHelper.setCredentialProvider("STATIC_CREDENTIALS");
        settingHelper.setAccessKey(s3ConnectionProps.accessKey.getValue());
        settingHelper.setSecretKey(s3ConnectionProps.secretKey.getValue());
        settingHelper.setRegion(s3ConnectionProps.s3Region.getValue().getValue());
        settingHelper.setConfigClient(s3ConnectionProps.useCustomConnectionConfiguration.getValue());

        HashMap<String, String> clinetConfig = getCustomS3ClientConfiguration(s3ConnectionProps);
        settingHelper.setClientConfiguration(clinetConfig);
        S3Region region = s3ConnectionProps.s3Region.getValue();
        settingHelper.setAssumeRole(s3ConnectionProps.assumeRole.getValue());
        if (s3ConnectionProps.assumeRole.getValue()) {
            AssumeRoleProperties assumeRoleProperties = s3ConnectionProps.assumeRoleProperties;
            settingHelper.setArn(assumeRoleProperties.roleArn.getValue());
            settingHelper.setRoleSessionName(assumeRoleProperties.roleSessionName.getValue());
            settingHelper.setSessionDuration(assumeRoleProperties.sessionDuration.getValue());
            // The role is assumed against us-east-1 whatever bucket region is configured.
            settingHelper.setSigningRegion(S3Region.US_EAST_1.getValue());

            CredentialsProviderUtil credentialsProviderUtil = new CredentialsProviderUtil(settingHelper);

            Credentials assumeCredentials = credentialsProviderUtil.getAssumeCredentials();
            // Kept so StorageConnector.getS3TempCredentials can hand the same temporary
            // credentials to callers after the client is built.
            storageCredentialsCache.setS3TempCredentials(assumeCredentials);
        }
        return settingHelper;
    }

    public static S3AsyncClient createAsyncClient(S3Properties s3ConnectionProps,
            StorageConnector.StorageCredentialsCache storageCredentialsCache) {
        SettingHelper settingHelper = getSettingHelper(s3ConnectionProps, storageCredentialsCache);

        S3Service s3Service = new S3Service();
        S3AsyncClient asyncClient = s3Service.getAsyncClient(settingHelper);

        return asyncClient;
    }

    public static S3Client createSyncClient(S3Properties s3ConnectionProps,
            StorageConnector.StorageCredentialsCache storageCredentialsCache) {
        SettingHelper settingHelper = getSettingHelper(s3ConnectionProps, storageCredentialsCache);

        S3Service s3Service = new S3Service();
        return s3Service.getSyncClient(settingHelper, true);
    }

    /**
     * With custom configuration off, the map holds at most one entry, keyed by the maxErrorRetry
     * property's name; -1 becomes Integer.MAX_VALUE and 3 becomes "3". With it on, the retry
     * property is ignored and the table rows are copied instead.
     */
    private static HashMap<String, String> getCustomS3ClientConfiguration(S3Properties s3ConnectionProps) {
        HashMap<String, String> clinetConfig = new HashMap<>();
        if (!s3ConnectionProps.useCustomConnectionConfiguration.getValue()) {
            if (s3ConnectionProps.maxErrorRetry.getValue() != null) {
                int maxErrorRetry = s3ConnectionProps.maxErrorRetry.getValue();
                if (maxErrorRetry == -1) {
                    maxErrorRetry = Integer.MAX_VALUE;
                }
                clinetConfig.put(s3ConnectionProps.maxErrorRetry.getName(), String.valueOf(maxErrorRetry));
            }
        } else {
            List<String> option = s3ConnectionProps.connectionConfigurationTable.option.getValue();
            List<Object> value = s3ConnectionProps.connectionConfigurationTable.value.getValue();
            // Options and values are paired by index, so the value list must be at least as long
            // as the option list. A repeated option name keeps its last value, and a null value is
            // stored as the string "null".
            for (int index = 0; index < option.size(); index++) {
                String currentOption = option.get(index);
                String currentValue = String.valueOf(value.get(index));
                clinetConfig.put(currentOption, currentValue);
            }
        }
        return clinetConfig;
    }

}
