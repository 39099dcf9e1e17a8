/*
 * Holds the extra settings for loading into a SQL data warehouse through Azure storage, as a
 * serializable bean whose accessors, equals, hashCode and toString come from Lombok @Data. The
 * storage choice switches between a Blob account plus container and an ADLS Gen2 connection plus
 * file system. The table-creation fields appear only while an outputConfig option outside this
 * class enables table creation, and the partition fields also need enablePartition. The grid
 * layouts put the storage fields on the main form and the rest on the advanced form.
 */
package org.talend.components.jdbc.ee.sqldwh.config;

import java.io.Serializable;

import org.talend.components.common.connection.adls.AdlsGen2Connection;
import org.talend.components.common.connection.azureblob.AzureStorageConnectionAccount;
import org.talend.components.extension.Reference;
import org.talend.components.jdbc.ee.sqldwh.common.DistributionOption;
import org.talend.components.jdbc.ee.sqldwh.common.Storage;
import org.talend.components.jdbc.ee.sqldwh.common.TableOption;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

/**
 * Rows are matched to fields by name, so a field rename must be made here too.
 */
@GridLayouts({
        @GridLayout({ @GridLayout.Row({ "storage" }),
                @GridLayout.Row({ "azureStorageConnectionAccount" }),
                @GridLayout.Row({ "containerName" }),
                @GridLayout.Row({ "adlsGen2Connection" }),
                @GridLayout.Row({ "fileSystem" }),
        }),
        @GridLayout(names = GridLayout.FormType.ADVANCED, value = {
                @GridLayout.Row({ "fileFormat" }),
                @GridLayout.Row({ "distributionOption" }),
                @GridLayout.Row({ "distributionColumnName" }),
                @GridLayout.Row({ "tableOption" }),
                @GridLayout.Row({ "indexColumns" }),
                @GridLayout.Row({ "enablePartition" }),
                @GridLayout.Row({ "partitionColumnName" }),
                @GridLayout.Row({ "range" }),
                @GridLayout.Row({ "partitionforValues" }),
                @GridLayout.Row({ "setStorageLocation" }),
                @GridLayout.Row({ "storageLocation" }),
        })
})
@Data
public class SQLDWHExtendedConfig implements Serializable {
    // Defaults to BLOB; its enum constant names are the strings the ActiveIf conditions below
    // compare against, so renaming StorageV2 or BLOB would break those conditions.
    @Option
    @Documentation("The simple output configuration.")
    private Storage storage = Storage.BLOB;

    // Shown only for BLOB storage. The reference fills accountName, accountKey and protocol of
    // this nested object from the matching fields of a selected stored connection; each binding
    // maps a source path to a target path that spells out this field's name, so the two must stay
    // in step.
    @Option
    @Documentation("WASB credentials for SQLDWH bulk load.")
    @ActiveIf(target = "storage", value = "BLOB")
    @Reference(configurationId = "YXp1cmVibG9iI0F6dXJlI2RhdGFzdG9yZSNkZWZhdWx0", bindings = {
            @Reference.Bindings(from = "configuration.accountConnection.accountName", to = "configuration.sqldwhExtendedConfig.azureStorageConnectionAccount.accountName"),
            @Reference.Bindings(from = "configuration.accountConnection.accountKey", to = "configuration.sqldwhExtendedConfig.azureStorageConnectionAccount.accountKey"),
            @Reference.Bindings(from = "configuration.accountConnection.protocol", to = "configuration.sqldwhExtendedConfig.azureStorageConnectionAccount.protocol")
    })
    private AzureStorageConnectionAccount azureStorageConnectionAccount;

    // Shown only for StorageV2; the four bindings copy authMethod, accountName, endpointSuffix and
    // sharedKey from the referenced connection into this nested object, and their target paths
    // name this field exactly.
    @Option
    @Documentation("WASB credentials for SQLDWH ADLS Gen2 load.")
    @ActiveIf(target = "storage", value = "StorageV2")
    @Reference(configurationId = "YXp1cmUtZGxzLWdlbjIjQXp1cmUjZGF0YXN0b3JlI0FkbHNHZW4yQ29ubmVjdGlvbg", bindings = {
            @Reference.Bindings(from = "configuration.authMethod", to = "configuration.sqldwhExtendedConfig.adlsGen2Connection.authMethod"),
            @Reference.Bindings(from = "configuration.accountName", to = "configuration.sqldwhExtendedConfig.adlsGen2Connection.accountName"),
            @Reference.Bindings(from = "configuration.endpointSuffix", to = "configuration.sqldwhExtendedConfig.adlsGen2Connection.endpointSuffix"),
            @Reference.Bindings(from = "configuration.sharedKey", to = "configuration.sqldwhExtendedConfig.adlsGen2Connection.sharedKey")
    })
    private AdlsGen2Connection adlsGen2Connection;

    // Pairs with the Blob account above; StorageV2 uses fileSystem instead.
    @Option
    @Documentation("The simple output configuration.")
    @ActiveIf(target = "storage", value = "BLOB")
    private String containerName;

    // Off by default, which hides storageLocation; the location keeps its generated default either
    // way.
    @Option
    @Documentation("Set whether specific the storage location.")
    private boolean setStorageLocation = false;

    // The default is built once per instance from System.nanoTime(), giving tempFolder followed by
    // a long number, so configs created at different moments usually get different names unless
    // the user sets one.
    @Option
    @Documentation("Specify the location where your Azure Blob Storage or Azure Data Lake Storageaccount is created.")
    @ActiveIf(target = "setStorageLocation", value = "true")
    private String storageLocation = "tempFolder" + System.nanoTime();

    // The ADLS Gen2 counterpart of containerName, shown only for StorageV2.
    @Option
    @Documentation("FileSystem.")
    @ActiveIf(target = "storage", value = "StorageV2")
    private String fileSystem;

    // The relative target climbs two levels out of this object to reach outputConfig, so this and
    // the table-creation fields below show only when createTableIfNotExists is true; ROUND_ROBIN
    // is the default.
    @Option
    @Documentation("Distribution Option.")
    @ActiveIf(target = "../../outputConfig.createTableIfNotExists", value = "true")
    private DistributionOption distributionOption = DistributionOption.ROUND_ROBIN;

    // Both conditions must hold: table creation on and HASH chosen, so with ROUND_ROBIN or
    // REPLICATE the column name stays hidden.
    @Option
    @Documentation("Distribution Column Name.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "../../outputConfig.createTableIfNotExists", value = "true"),
            @ActiveIf(target = "distributionOption", value = "HASH")
    })
    private String distributionColumnName;

    // Defaults to CLUSTERED_COLUMNSTORE_INDEX; indexColumns only shows when this is
    // CLUSTERED_INDEX.
    @Option
    @Documentation("Table options.")
    @ActiveIf(target = "../../outputConfig.createTableIfNotExists", value = "true")
    private TableOption tableOption = TableOption.CLUSTERED_COLUMNSTORE_INDEX;

    // Kept as a single raw string; this class does no parsing or checking of it.
    @Option
    @Documentation("Index Columns.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "../../outputConfig.createTableIfNotExists", value = "true"),
            @ActiveIf(target = "tableOption", value = "CLUSTERED_INDEX")
    })
    private String indexColumns;

    // Gates the three partition fields below; false by default as a primitive boolean.
    @Option
    @Documentation("Table options.")
    @ActiveIf(target = "../../outputConfig.createTableIfNotExists", value = "true")
    private boolean enablePartition;

    // Same two conditions as partitionforValues and range, so the three partition fields show and
    // hide together.
    @Option
    @Documentation("Index Columns.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "../../outputConfig.createTableIfNotExists", value = "true"),
            @ActiveIf(target = "enablePartition", value = "true")
    })
    private String partitionColumnName;

    // Raw string with no parsing or checks in this class.
    @Option
    @Documentation("Index Columns.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "../../outputConfig.createTableIfNotExists", value = "true"),
            @ActiveIf(target = "enablePartition", value = "true")
    })
    private String partitionforValues;

    // Defaults to LEFT; the nested Range enum supplies the allowed values.
    @Option
    @Documentation("Range.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "../../outputConfig.createTableIfNotExists", value = "true"),
            @ActiveIf(target = "enablePartition", value = "true")
    })
    private Range range = Range.LEFT;

    // Has no initializer and no condition, so it is always shown on the advanced form but holds
    // null until the framework or a caller sets it.
    @Option
    @Documentation("File Format.")
    private FileFormat fileFormat;

    // Package-private, so code outside this package cannot name the type of range directly.
    enum Range {
        LEFT,
        RIGHT
    }

}
