/*
 * Turns a datastore's master list and timeout into a Kudu client. The caller owns the returned
 * client and must close it.
 */
package org.talend.components.kudu.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kudu.client.KuduClient;
import org.talend.components.kudu.datastore.KuduDatastore;
import org.talend.sdk.component.api.service.Service;

/**
 * Builds the client of a datastore: its comma separated master addresses and operation timeout.
 */
@Service
public class KuduAuthService {

    public KuduClient newKuduClient(final KuduDatastore datastore) {
        // Blank parts are dropped, so "m1:7051, ,m2" yields the masters [m1:7051, m2].
        final List<String> masters = Arrays.stream(datastore.getMasterAddresses().split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
        final KuduClient.KuduClientBuilder builder = new KuduClient.KuduClientBuilder(masters);
        // Only a positive timeout is applied, and it sets both the normal and admin operation
        // timeouts.
        if (datastore.getOperationTimeout() > 0) {
            builder.defaultOperationTimeoutMs(datastore.getOperationTimeout())
                    .defaultAdminOperationTimeoutMs(datastore.getOperationTimeout());
        }
        return builder.build();
    }
}
