/*
 * Holds the settings for the write-then-bulk-load component, adding these to the bulk-exec
 * properties it extends: server-side S3 encryption, an action for a non-empty storage folder, PUT
 * command and local file sub-settings, and an upload thread count. setupProperties sets defaults
 * and setupLayout places the widgets. refreshLayout then shows or hides them by the selected
 * storage type. migrateProperties upgrades settings saved under older version numbers to the
 * current one, which getVersionNumber reports.
 */
package org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.talend.components.api.component.PropertyPathConnector;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.ee.snowflake.SnowflakeInternalProperties;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.CopyCommandOptionsTable;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.TSnowflakeBulkExecProperties;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.LocalFileProperties;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.NonEmptyStorageFolderAction;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.PutCommandProperties;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

public class TSnowflakeOutputBulkExecProperties extends TSnowflakeBulkExecProperties {

    private static final long serialVersionUID = 1L;

    /**
     * Settings saved below this version still carry the old boolean flag instead of
     * nonEmptyStorageFolderAction.
     */
    private static final int ACTION_ON_STORAGE_FOLDER_VERSION = 2;

    /**
     * Current version number. Settings saved below it have useCustomStagePrefix reset during
     * migration.
     */
    private static final int CUSTOM_STAGE_PREFIX_OBE_VERSION = 3;

    private static final int DEFAULT_UPLOAD_FILES_THREADS_COUNT = 5;

    public Property<Boolean> awsServerSideS3Encryption = PropertyFactory.newBoolean("awsServerSideS3Encryption");

    // Replaced by nonEmptyStorageFolderAction in migrateProperties(): true -> CANCEL, false -> ADD
    @Deprecated
    public Property<Boolean> stopOnNonEmptyStorageFolder = PropertyFactory.newBoolean("stopOnNonEmptyStorageFolder");

    public Property<NonEmptyStorageFolderAction> nonEmptyStorageFolderAction = PropertyFactory.newEnum("nonEmptyStorageFolderAction",
            NonEmptyStorageFolderAction.class);

    public PutCommandProperties putCommandProperties = new PutCommandProperties("putCommandProperties");

    public LocalFileProperties localFileProperties = new LocalFileProperties("localFileProperties");

    public Property<Integer> uploadFilesThreadsCount = PropertyFactory.newInteger("uploadFilesThreadsCount");

    public TSnowflakeOutputBulkExecProperties(String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        awsServerSideS3Encryption.setValue(true);
        nonEmptyStorageFolderAction.setValue(NonEmptyStorageFolderAction.ADD);

        List<String> optionPossibleValues = new ArrayList<>();
        // Builds the copy option choices from every enum value except ENCRYPTION, so the options
        // table cannot offer that option here.
        for (CopyCommandOptionsTable.CopyCommandOptions possibleValue : CopyCommandOptionsTable.CopyCommandOptions.values()) {
            if (!CopyCommandOptionsTable.CopyCommandOptions.ENCRYPTION.equals(possibleValue)) {
                optionPossibleValues.add(possibleValue.name());
            }
        }
        copyCommandOptionsTable.option.setPossibleValues(optionPossibleValues);

        uploadFilesThreadsCount.setValue(DEFAULT_UPLOAD_FILES_THREADS_COUNT);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // Shown after the parent layout is built, so it is visible whatever the parent set.
        getForm(Form.ADVANCED).getWidget(useSchemaDatePattern).setVisible();
        Form mainForm = getForm(Form.MAIN);
        mainForm.addRow(awsServerSideS3Encryption);

        Form advancedForm = getForm(Form.ADVANCED);
        // The nested PUT command and local file settings appear as embedded advanced forms, not as
        // single fields.
        advancedForm.addRow(putCommandProperties.getForm(Form.ADVANCED));
        advancedForm.addRow(nonEmptyStorageFolderAction);
        advancedForm.addRow(localFileProperties.getForm(Form.ADVANCED));
        advancedForm.addRow(uploadFilesThreadsCount);
    }

    @Override
    protected void setupStorageProperties() {
        // Hide the custom storage location and custom stage prefix options
        storageProperties.getForm(Form.ADVANCED).getWidget(storageProperties.useCustomStorageLocation).setHidden();
        // The custom stage prefix lives in the nested internal connection form, so it is hidden
        // there.
        SnowflakeInternalProperties internalProperties = storageProperties.internalConnection;
        internalProperties.getForm(Form.ADVANCED).getWidget(internalProperties.useCustomStagePrefix).setHidden();
    }

    @Override
    protected void setupOutputProperties() {
        getForm(Form.ADVANCED).getWidget(convertEmptyStringsToNull).setHidden();
        getForm(Form.ADVANCED).getWidget(useSchemaDatePattern).setVisible();
    }

    @Override
    public void refreshLayout(Form form) {
        super.refreshLayout(form);

        // Re-applied after super.refreshLayout so the date pattern option stays visible on every
        // refresh.
        getForm(Form.ADVANCED).getWidget(useSchemaDatePattern).setVisible();

        if (Form.MAIN.equals(form.getName())) {

            form.getWidget(dieOnError.getName()).setVisible(false);

            // The encryption checkbox follows the storage choice: with S3 it is shown, and with
            // INTERNAL or any other value it is hidden.
            form.getWidget(awsServerSideS3Encryption.getName()).setVisible(Storage.S3.equals(storageProperties.storage.getValue()));
        } else if (Form.ADVANCED.equals(form.getName())) {

            form.getWidget(putCommandProperties.getName())
                    .setVisible(Storage.INTERNAL.equals(storageProperties.storage.getValue()));

            // The nested PUT form is refreshed only when it is visible, that is for internal
            // storage.
            if (Storage.INTERNAL.equals(storageProperties.storage.getValue())) {
                putCommandProperties.refreshLayout(putCommandProperties.getForm(form.getName()));
            }
        }

        // Local file settings are refreshed on every advanced refresh, whatever the storage type.
        if (Form.ADVANCED.equals(form.getName())) {
            localFileProperties.refreshLayout(localFileProperties.getForm(form.getName()));
        }
    }

    @Override
    protected Set<PropertyPathConnector> getAllSchemaPropertiesConnectors(boolean isOutputConnection) {
        // Input side exposes only the main connector and output side only the reject connector, so
        // no main output flow is offered.
        HashSet<PropertyPathConnector> connectors = new HashSet<>();
        if (isOutputConnection) {
            connectors.add(REJECT_CONNECTOR);
        } else {
            connectors.add(MAIN_CONNECTOR);
        }
        return connectors;
    }

    @Override
    public Set<PropertyPathConnector> getPossibleConnectors(boolean isOutputConnection) {
        return getAllSchemaPropertiesConnectors(isOutputConnection);
    }

    @Override
    protected boolean migrateProperties(int version) {
        boolean migrated = false;
        // Example: version 1 with the old flag true gives CANCEL, and false gives ADD. Because 1
        // is also below 3, the stage prefix reset below runs too and the method returns true.
        // Version 3 changes nothing and returns false.
        if (version < ACTION_ON_STORAGE_FOLDER_VERSION) {
            NonEmptyStorageFolderAction prevAction = stopOnNonEmptyStorageFolder.getValue()
                    ? NonEmptyStorageFolderAction.CANCEL
                    : NonEmptyStorageFolderAction.ADD;
            nonEmptyStorageFolderAction.setValue(prevAction);
            migrated = true;
        }
        if (version < CUSTOM_STAGE_PREFIX_OBE_VERSION) {
            // Turned off because this component hides that option, so older settings cannot keep a
            // value the user can no longer see or change.
            storageProperties.internalConnection.useCustomStagePrefix.setValue(false);
            migrated = true;
        }
        return migrated;
    }

    @Override
    public int getVersionNumber() {
        return CUSTOM_STAGE_PREFIX_OBE_VERSION;
    }

}
