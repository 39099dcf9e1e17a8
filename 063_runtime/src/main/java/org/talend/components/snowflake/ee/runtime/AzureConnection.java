/*
 * Builds an Azure blob container client from the connection properties. The URI is the configured
 * protocol, then the account's blob.core.windows.net host, then the container path, with the SAS
 * token appended as its query string. When a retry count is set, an exponential retry policy
 * becomes the default request option of the container's service client, so every request made
 * through this container uses it.
 */
package org.talend.components.snowflake.ee.runtime;

import com.microsoft.azure.storage.RetryExponentialRetry;
import com.microsoft.azure.storage.RetryPolicyFactory;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.URI;
import java.net.URISyntaxException;

import org.talend.components.snowflake.ee.azure.AzureProperties;

public class AzureConnection {

    public static CloudBlobContainer createBlobContainer(AzureProperties azureConnectionProps)
            throws StorageException, URISyntaxException {
        StringBuilder uriStr = new StringBuilder();
        uriStr.append(azureConnectionProps.protocol.getValue().getValue()).append("://")
                .append(azureConnectionProps.accountName.getValue()).append(".blob.core.windows.net/")
                .append(azureConnectionProps.container.getValue());
        String token = azureConnectionProps.sasToken.getValue();
        // The token is accepted with or without its leading '?', so "abc" and "?abc" both give
        // "...container?abc".
        uriStr.append(token.startsWith("?") ? token : "?" + token);
        CloudBlobContainer cloudBlobContainer = new CloudBlobContainer(new URI(uriStr.toString()));
        if (azureConnectionProps.maxErrorRetry.getValue() != null) {
            BlobRequestOptions defaultOptions = new BlobRequestOptions();
            int maxErrorRetry = azureConnectionProps.maxErrorRetry.getValue();
            // A value of -1 means unlimited retries and is mapped to Integer.MAX_VALUE; the
            // validator in StorageConnector rejects anything below -1.
            if (maxErrorRetry == -1) {
                maxErrorRetry = Integer.MAX_VALUE;
            }
            // The backoff delta is 30 * 1000 = 30000 milliseconds.
            RetryPolicyFactory retryPolicy = new RetryExponentialRetry(30 * 1000, maxErrorRetry);
            defaultOptions.setRetryPolicyFactory(retryPolicy);

            cloudBlobContainer.getServiceClient().setDefaultRequestOptions(defaultOptions);
        }

        return cloudBlobContainer;
    }

}
