/*
 * Service shared by the SQL DWH bulk-load managers. It builds Azure storage accounts and blob
 * clients and decides whether an output config means a bulk load. It names the staging folder for
 * each run. It also turns a record's schema into a bracketed column list for SQL. The two
 * dynamic-value providers back connection pickers and currently offer no choices. handleResponse
 * accepts only 2xx statuses 200 to 202 and throws for every other status.
 */
package org.talend.components.jdbc.ee.sqldwh.service;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.RetryPolicy;
import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.blob.CloudBlobClient;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.common.connection.azureblob.AzureStorageConnectionAccount;
import org.talend.components.common.connection.azureblob.Protocol;
import org.talend.components.common.service.adls.ADLSGen2SharedKeyCommonService;
import org.talend.components.jdbc.configuration.OutputConfig;
import org.talend.components.jdbc.ee.OutputExtendedConfig;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.SchemaProperty;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.DynamicValues;
import org.talend.sdk.component.api.service.completion.Values;
import org.talend.sdk.component.api.service.http.Response;

@Service
public class SQLDWHBlobService implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(SQLDWHBlobService.class);

    public static final String AZURE_BLOB_CONNECTION_LIST = "AZURE_BLOB_CONNECTION_LIST";

    public static final String AZURE_DATALAKE_CONNECTION_LIST = "AZURE_DATALAKE_CONNECTION_LIST";

    public static final String ACTION_SUGGESTION_FILESYSTEMS = "ACTION_SUGGESTION_FILESYSTEMS";

    @Service
    private I18nMessage i18n;

    @Service
    private ADLSGen2SharedKeyCommonService client;

    @DynamicValues(AZURE_BLOB_CONNECTION_LIST)
    public Values loadBlobConnections() {
        // Returns an empty list, so a picker bound to this action shows no entries.
        return new Values(Collections.emptyList());
    }

    @DynamicValues(AZURE_DATALAKE_CONNECTION_LIST)
    public Values loadDatalackConnections() {
        return new Values(Collections.emptyList());
    }

    /**
     * Account name and key become shared-key credentials; the account name is passed again to
     * identify the account.
     */
    public CloudStorageAccount createStorageAccount(AzureStorageConnectionAccount azureConnection) {
        final StorageCredentialsAccountAndKey key =
                new StorageCredentialsAccountAndKey(azureConnection.getAccountName(), azureConnection.getAccountKey());

        try {
            // Only Protocol.HTTPS enables HTTPS; any other protocol value selects HTTP. A
            // URISyntaxException is rethrown as IllegalArgumentException.
            return new CloudStorageAccount(key, azureConnection.getProtocol() == Protocol.HTTPS, null,
                    azureConnection.getAccountName());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public CloudBlobClient createCloudBlobClient(CloudStorageAccount connection, RetryPolicy retryPolicy) {
        final CloudBlobClient tableClient = connection.createCloudBlobClient();
        // Setting the retry policy on the default request options makes it apply to every request
        // this client issues.
        tableClient.getDefaultRequestOptions().setRetryPolicyFactory(retryPolicy);
        return tableClient;
    }

    /**
     * Each entry becomes "[name] TYPE,", using the original field name when isUseOriginColumnName
     * is set. For id INT and name STRING with VarcharLength 100, the loop builds "([id] INT,[name]
     * VARCHAR(100)," and the trailing comma is then replaced by ")".
     */
    public String getSchemaQuery(final Record record, int VarcharLength, boolean isUseOriginColumnName) {
        final List<Schema.Entry> entries = record.getSchema().getEntries();
        final StringBuilder sql = new StringBuilder();

        sql.append('(');
        for (Schema.Entry entry : entries) {
            sql.append('[').append(isUseOriginColumnName ? entry.getOriginalFieldName() : entry.getName()).append("] ")
                    .append(toDBType(entry, VarcharLength)).append(',');
        }

        // remove last ','
        sql.deleteCharAt(sql.length() - 1);

        sql.append(')');

        return sql.toString();
    }

    private String toDBType(final Schema.Entry entry, int VarcharLength) {
        switch (entry.getType()) {
        case STRING:
            // A VarcharLength of -1 or below means no length was given, and the column falls back
            // to VARCHAR(8000).
            return VarcharLength <= -1 ? "VARCHAR(8000)" : "VARCHAR(" + VarcharLength + ")";
        case BOOLEAN:
            return "BIT";
        case DOUBLE:
        case FLOAT:
            return "FLOAT";
        case LONG:
            return "BIGINT";
        case INT:
            return "INT";
        case BYTES:
            return "VARBINARY(max)";
        // DATETIME entries are told apart by their logical type: date maps to DATE, time maps to
        // TIME, and anything else, including no logical type, maps to DATETIME2.
        case DATETIME:
            final String logicalType = entry.getLogicalType();
            if (SchemaProperty.LogicalType.DATE.key().equals(logicalType)) {
                return "DATE";
            } else if (SchemaProperty.LogicalType.TIME.key().equals(logicalType)) {
                return "TIME";
            } else {
                return "DATETIME2";
            }
        default:
            // Any type not listed above stops the schema build with a localized error naming the
            // type and the column.
            throw new IllegalStateException(i18n.errorUnsupportedType(entry.getType().name(), entry.getOriginalFieldName()));
        }
    }

    public boolean isBulk(OutputExtendedConfig config) {
        // The database type is lowercased with Locale.ROOT, so "SQLDWH" and "sqldwh" both match
        // regardless of the default locale.
        String db = config.getOutputConfig().getDataset().getConnection().getDbType().toLowerCase(Locale.ROOT);
        return "sqldwh".equals(db) && OutputConfig.ActionOnData.BULK_LOAD.equals(config.getOutputConfig().getActionOnData());
    }

    public String getKeyName(OutputExtendedConfig config, String randomIdentifier) {
        // The storage location is used only when its flag is set and the value is non-null and
        // non-empty; otherwise the key sits at the root.
        if (config.getSqldwhExtendedConfig().isSetStorageLocation() && config.getSqldwhExtendedConfig().getStorageLocation() != null
                && !config.getSqldwhExtendedConfig().getStorageLocation().isEmpty()) {
            // For location "stage" and identifier "abc" this gives "stage/SQLDWH-bulk-load-abc".
            return config.getSqldwhExtendedConfig().getStorageLocation() + "/" + "SQLDWH-bulk-load-" + randomIdentifier;
        } else {
            return "SQLDWH-bulk-load-" + randomIdentifier;
        }
    }

    public Response handleResponse(Response response) {
        log.info("[handleResponse] response:[{}] {}.", response.status(), response.headers());
        // Only 200, 201 and 202 pass; for example, a 204 or a 404 throws, with the status and the
        // error body as the message.
        if (200 != response.status() && 201 != response.status() && 202 != response.status()) {
            throw new IllegalArgumentException(response.status() + " : " + response.error(String.class));
        }

        return response;
    }
}
