/*
 * Extends the Snowflake output settings with what a bulk load needs: where files are staged, how
 * Snowflake reaches S3, a temporary schema and table, and the COPY command options. The
 * copyCommandOptions mode decides how effectiveCopyCommandOptions is filled: the fixed default
 * string, a string generated from the options table, or text typed by the user. The
 * after-callbacks recompute that value and then refresh the advanced form. refreshLayout also
 * forwards to the nested storage properties. migrateProperties turns an older custom stage path
 * into a custom stage prefix for data saved before version 2.
 */
package org.talend.components.snowflake.ee.tsnowflakebulkexec;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.talend.components.api.component.PropertyPathConnector;
import org.talend.components.snowflake.ee.CommandConfigurationMode;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.ee.StorageProperties;
import org.talend.components.snowflake.ee.snowflake.SnowflakeInternalProperties;
import org.talend.components.snowflake.objects.TableObject;
import org.talend.components.snowflake.tsnowflakeoutput.TSnowflakeOutputProperties;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.presentation.Widget;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;
import org.talend.daikon.properties.property.StringProperty;

public class TSnowflakeBulkExecProperties extends TSnowflakeOutputProperties {

    private static final long serialVersionUID = 1L;

    /**
     * Version in which the custom stage prefix replaced the custom stage path; migrateProperties
     * acts on data saved with any lower number.
     */
    private static final int CUSTOM_STAGE_PREFIX_BE_VERSION = 2;

    public StorageProperties storageProperties = new StorageProperties("storageProperties");

    public Property<String> schemaTemporary = new StringProperty("schemaTemporary");

    public Property<Boolean> deleteStorageFilesOnSuccess = PropertyFactory.newBoolean("deleteStorageFilesOnSuccess");

    public Property<CommandConfigurationMode> copyCommandOptions =
        PropertyFactory.newEnum("copyCommandOptions", CommandConfigurationMode.class);
    public CopyCommandOptionsTable copyCommandOptionsTable = new CopyCommandOptionsTable("copyCommandOptionsTable");
    public Property<String> effectiveCopyCommandOptions = PropertyFactory.newString("effectiveCopyCommandOptions");

    /** How Snowflake reads S3 staged files: with the S3 credentials or through a storage integration. */
    public Property<SnowflakeAccessToStorage> snowflakeAccessToStorage =
        PropertyFactory.newEnum("snowflakeAccessToStorage", SnowflakeAccessToStorage.class);

    /** Name of the Snowflake storage integration used when snowflakeAccessToStorage is STORAGE_INTEGRATION. */
    public Property<String> storageIntegration = PropertyFactory.newString("storageIntegration");

    public TSnowflakeBulkExecProperties(String name) {
        super(name);
    }

    public void setupProperties() {
        super.setupProperties();
        // An empty temporary schema means the connection's schema is used; see getTemporarySchema.
        schemaTemporary.setValue("");

        // Staged files are deleted after a successful load unless the user turns this off.
        deleteStorageFilesOnSuccess.setValue(true);
        effectiveCopyCommandOptions.setValue(CopyCommandOptionsTable.DEFAULT_COPY_COMMAND_OPTIONS);
        snowflakeAccessToStorage.setValue(SnowflakeAccessToStorage.CREDENTIALS);
    }

    public void setupLayout() {
        super.setupLayout();
        // The schema date pattern option from the output component does not apply to bulk loading.
        getForm(Form.ADVANCED).getWidget(useSchemaDatePattern).setHidden();

        Form mainForm = getForm(Form.MAIN);
        // The storage main and advanced forms are nested inside this component's forms, so their
        // widgets appear inline.
        mainForm.addRow(storageProperties.getForm(Form.MAIN));
        mainForm.addRow(snowflakeAccessToStorage);
        mainForm.addColumn(storageIntegration);

        Form advancedForm = getForm(Form.ADVANCED);

        advancedForm.addRow(schemaTemporary);
        advancedForm.addRow(deleteStorageFilesOnSuccess);
        advancedForm.addRow(storageProperties.getForm(Form.ADVANCED));
        advancedForm.addRow(copyCommandOptions);
        advancedForm.addColumn(effectiveCopyCommandOptions);
        // Rendered as an editable table; refreshLayout shows it only in TABLE mode.
        advancedForm.addRow(new Widget(copyCommandOptionsTable).setWidgetType("widget.type.table"));

        // Both helpers look up widgets, so they must run after the forms above have been created.
        setupOutputProperties();
        setupStorageProperties();
    }

    protected void setupStorageProperties() {
        SnowflakeInternalProperties internalProperties = storageProperties.internalConnection;
        // The custom stage path checkbox is hidden in this component; only the custom stage prefix
        // is offered, as set up by migrateProperties.
        internalProperties.getForm(Form.ADVANCED).getWidget(internalProperties.useCustomStagePath).setHidden();
    }

    protected void setupOutputProperties() {
        getForm(Form.ADVANCED).getWidget(convertEmptyStringsToNull).setHidden();
        getForm(Form.ADVANCED).getWidget(useSchemaDatePattern).setHidden();

    }

    @Override
    public void refreshLayout(Form form) {
        super.refreshLayout(form);
        // Re-hidden on every refresh, whichever form is being refreshed.
        getForm(Form.ADVANCED).getWidget(useSchemaDatePattern).setHidden();

        if (Form.MAIN.equals(form.getName())) {
            // The die-on-error checkbox from the output component is never shown here.
            form.getWidget(dieOnError.getName()).setVisible(false);
        }
        if (Form.ADVANCED.equals(form.getName())) {
            // The delete option is shown only for the default storage location, not for a custom
            // one.
            form.getWidget(deleteStorageFilesOnSuccess.getName())
                .setVisible(!storageProperties.useCustomStorageLocation.getValue());
        }

        // The storage settings refresh their own form with the same name (main or advanced).
        storageProperties.refreshLayout(storageProperties.getForm(form.getName()));

        // Applied again after the nested refresh, so the custom stage path checkbox stays hidden.
        setupStorageProperties();

        if (form.getName().equals(Form.ADVANCED)) {
            // The table is shown only in TABLE mode, and the effective options can be edited only
            // in MANUAL mode; in the other modes it shows a computed value.
            form.getWidget(copyCommandOptionsTable.getName())
                .setVisible(CommandConfigurationMode.TABLE.equals(copyCommandOptions.getValue()));
            form.getWidget(effectiveCopyCommandOptions.getName())
                .setReadonly(!CommandConfigurationMode.MANUAL.equals(copyCommandOptions.getValue()));
        }
    }

    /**
     * In MANUAL mode, or with no mode set, the current value is left as the user typed it.
     */
    private void updateEffectiveOptionsValue() {
        if (CommandConfigurationMode.DEFAULT.equals(copyCommandOptions.getValue())) {
            effectiveCopyCommandOptions.setValue(CopyCommandOptionsTable.DEFAULT_COPY_COMMAND_OPTIONS);
        } else if (CommandConfigurationMode.TABLE.equals(copyCommandOptions.getValue())) {
            effectiveCopyCommandOptions.setValue(copyCommandOptionsTable.generateCommandOptions());
        }
    }

    @SuppressWarnings("unused")
    public void afterCopyCommandOptions() {
        // The value is recomputed before the refresh, so the read-only field shows the new
        // options.
        updateEffectiveOptionsValue();
        refreshLayout(getForm(Form.ADVANCED));
    }

    @SuppressWarnings("unused")
    public void afterCopyCommandOptionsTable() {
        updateEffectiveOptionsValue();
        refreshLayout(getForm(Form.ADVANCED));
    }

    @Override
    protected Set<PropertyPathConnector> getAllSchemaPropertiesConnectors(boolean isOutputConnection) {
        // No schema connectors are reported, so no schema is propagated through connections.
        return Collections.emptySet();
    }

    @Override
    public Set<PropertyPathConnector> getPossibleConnectors(boolean isOutputConnection) {
        // The component accepts only an incoming main connection and offers no outgoing one.
        if (isOutputConnection)
            return Collections.emptySet();
        else
            return Collections.singleton(MAIN_CONNECTOR);
    }

    @Override
    public int getVersionNumber() {
        return CUSTOM_STAGE_PREFIX_BE_VERSION;
    }

    /**
     * This runs only for data saved below version 2 with the custom stage path on. It switches
     * that data to the prefix option and appends +'/' to the stored path expression, so the prefix
     * keeps the slash that getStorageLocation used to add. Example: stored "\"mystage\"" becomes
     * "\"mystage\"+'/'". It returns true only when it changed something.
     */
    protected boolean migrateProperties(int versionNumber) {
        boolean migrated = false;
        if (versionNumber < CUSTOM_STAGE_PREFIX_BE_VERSION) {

            if (storageProperties.internalConnection.useCustomStagePath.getValue()) {
                storageProperties.internalConnection.useCustomStagePath.setValue(false);
                storageProperties.internalConnection.useCustomStagePrefix.setValue(true);
                String prevPrefix = storageProperties.internalConnection.customStagePath.getStoredValue() + "+'/'";
                storageProperties.internalConnection.customStagePrefix.setStoredValue(prevPrefix);
                migrated = true;
            }
        }
        return migrated;
    }



    public TableObject getTemporaryTable() {

        // The database always comes from the connection; only the schema has an override.
        String database = connection.getDatabase();
        String schema = getTemporarySchema();
        String name = getTemporaryTableName();

        return new TableObject(database, schema, name);
    }

    /** A table with the given name in the temporary schema (or the connection's schema). */
    public TableObject getTemporaryTable(String name) {
        return new TableObject(connection.getDatabase(), getTemporarySchema(), name);
    }

    /**
     * Whether no S3 client is needed: Snowflake reads the S3 files through a storage integration and the
     * staged files are not deleted afterwards, so the S3 keys are not used.
     */
    public boolean storageAuthPropertiesNotUsed() {
        return !storageProperties.useCustomStorageLocation.getValue()
                && Storage.S3.equals(storageProperties.storage.getValue())
                && SnowflakeAccessToStorage.STORAGE_INTEGRATION.equals(snowflakeAccessToStorage.getValue())
                && !deleteStorageFilesOnSuccess.getValue();
    }

    private String getTemporarySchema() {
        String schema = schemaTemporary.getValue();

        // Null, an empty string, or a value that is only two double quotes all count as unset.
        final boolean tempSchemaSpecified = schema != null && !schema.isEmpty() && !schema.equals("\"\"");

        if (!tempSchemaSpecified) {
            // Falls back to the connection's permanent schema.
            schema = connection.getSchemaPermanent();
        }

        return schema;
    }

    private String getTemporaryTableName() {
        String name = table.tableName.getValue();

        // The timestamp goes down to milliseconds, so two loads of the same table in different
        // milliseconds get different names.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd'_'HHmmss'_'SSS");
        // Example: table "ORDERS" gives "ORDERS_<yyyyMMdd>_<HHmmss>_<SSS>". A null table name
        // becomes the text "null" through string concatenation.
        name += "_" + simpledateformat.format(new Date());
        return name;
    }
}
