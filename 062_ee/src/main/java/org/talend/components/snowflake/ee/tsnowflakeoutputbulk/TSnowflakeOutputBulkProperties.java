/*
 * Top-level settings for the bulk output component. They combine the connection, schema and
 * storage blocks with encryption, folder-action, PUT-command, local-file and thread-count
 * settings. setupLayout builds the Main and Advanced forms from the nested properties and hides
 * three nested widgets. refreshLayout then shows or hides the connection block, the S3 encryption
 * flag and the PUT settings according to the chosen storage, delegating to each nested refresh.
 * Serialized data is at version 2: postDeserialize turns the old stop flag into a folder action
 * (from version 1 on) and turns off the custom stage prefix (from version 2 on).
 */
package org.talend.components.snowflake.ee.tsnowflakeoutputbulk;

import java.util.Collections;
import java.util.Set;

import org.talend.components.api.component.PropertyPathConnector;
import org.talend.components.common.FixedConnectorsComponentProperties;
import org.talend.components.common.SchemaProperties;
import org.talend.components.snowflake.SnowflakeConnectionProperties;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.ee.StorageProperties;
import org.talend.components.snowflake.ee.snowflake.SnowflakeInternalProperties;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;
import org.talend.daikon.serialize.PostDeserializeSetup;
import org.talend.daikon.serialize.migration.SerializeSetVersion;

public class TSnowflakeOutputBulkProperties extends FixedConnectorsComponentProperties implements SerializeSetVersion {

    private static final long serialVersionUID = 1L;

    /**
     * Version from which nonEmptyStorageFolderAction replaces stopOnNonEmptyStorageFolder in saved
     * data.
     */
    private static final int ACTION_ON_STORAGE_FOLDER_VERSION = 1;

    /**
     * Version from which saved data holds the custom stage prefix flag; getVersionNumber reports
     * this value.
     */
    private static final int CUSTOM_STAGE_PREFIX_OB_VERSION = 2;

    private static final int DEFAULT_UPLOAD_FILES_THREADS_COUNT = 5;

    /*
     * main
     */
    public SnowflakeConnectionProperties snowflakeConnectionProperties = new SnowflakeConnectionProperties("snowflakeConnectionProperties");

    public SchemaProperties schema = new SchemaProperties("schema");

    public StorageProperties storageProperties = new StorageProperties("storageProperties");


    /*
     * main
     */
    public Property<Boolean> awsServerSideS3Encryption = PropertyFactory.newBoolean("awsServerSideS3Encryption");

    /**
     * Still declared so data older than version 1 can be read and converted in postDeserialize.
     */
    @Deprecated
    public Property<Boolean> stopOnNonEmptyStorageFolder  = PropertyFactory.newBoolean("stopOnNonEmptyStorageFolder");

    public Property<NonEmptyStorageFolderAction> nonEmptyStorageFolderAction = PropertyFactory.newEnum("nonEmptyStorageFolderAction", NonEmptyStorageFolderAction.class);

    public PutCommandProperties putCommandProperties = new PutCommandProperties("putCommandProperties");

    public LocalFileProperties localFileProperties = new LocalFileProperties("localFileProperties");

    /**
     * Defaults to 5 in setupProperties; shown on the Advanced form.
     */
    public Property<Integer> uploadFilesThreadsCount = PropertyFactory.newInteger("uploadFilesThreadsCount");

    public TSnowflakeOutputBulkProperties(final String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();

        awsServerSideS3Encryption.setValue(true);
        nonEmptyStorageFolderAction.setValue(NonEmptyStorageFolderAction.ADD);
        uploadFilesThreadsCount.setValue(DEFAULT_UPLOAD_FILES_THREADS_COUNT);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form mainForm = Form.create(this, Form.MAIN);
        mainForm.addRow(snowflakeConnectionProperties.getForm(Form.REFERENCE));
        mainForm.addRow(schema.getForm(Form.REFERENCE));
        mainForm.addRow(storageProperties.getForm(Form.MAIN));
        mainForm.addRow(awsServerSideS3Encryption);

        Form advancedForm = Form.create(this, Form.ADVANCED);
        advancedForm.addRow(snowflakeConnectionProperties.getForm(Form.ADVANCED));
        // autoCommit is hidden here and again after every Advanced refresh, because the
        // connection's own refresh runs in between.
        snowflakeConnectionProperties.getForm(Form.ADVANCED).getWidget(snowflakeConnectionProperties.autoCommit.getName()).setHidden(true);
        advancedForm.addRow(storageProperties.getForm(Form.ADVANCED));
        advancedForm.addRow(putCommandProperties.getForm(Form.ADVANCED));
        advancedForm.addRow(nonEmptyStorageFolderAction);
        advancedForm.addRow(localFileProperties.getForm(Form.ADVANCED));
        advancedForm.addRow(uploadFilesThreadsCount);

        // Hides the custom storage location and custom stage prefix widgets once the forms exist.
        setupStorageProperties();
    }

    /**
     * Protected and called at setup and after each refresh, so any override decides which storage
     * widgets stay hidden.
     */
    protected void setupStorageProperties() {
        storageProperties.getForm(Form.ADVANCED).getWidget(storageProperties.useCustomStorageLocation).setHidden();
        SnowflakeInternalProperties internalProperties = storageProperties.internalConnection;
        internalProperties.getForm(Form.ADVANCED).getWidget(internalProperties.useCustomStagePrefix).setHidden();
    }

    @Override
    public void refreshLayout(Form form) {
        super.refreshLayout(form);

        // The connection block shows only for INTERNAL storage, and only then is its own form of
        // the same name refreshed.
        form.getWidget(snowflakeConnectionProperties.getName()).setVisible(Storage.INTERNAL.equals(storageProperties.storage.getValue()));
        if (Storage.INTERNAL.equals(storageProperties.storage.getValue())) {
            snowflakeConnectionProperties.refreshLayout(snowflakeConnectionProperties.getForm(form.getName()));
        }
        storageProperties.refreshLayout(storageProperties.getForm(form.getName()));
        // Reapplied after the nested refresh so the two widgets hidden at setup stay hidden
        // whatever that refresh set.
        setupStorageProperties();

        if (Form.MAIN.equals(form.getName())) {

            // For example, with storage S3 the encryption checkbox shows, and with INTERNAL it is
            // hidden.
            form.getWidget(awsServerSideS3Encryption.getName()).setVisible(Storage.S3.equals(storageProperties.storage.getValue()));

        } else if (Form.ADVANCED.equals(form.getName())) {

            // PUT settings apply only to INTERNAL storage, so they are shown and refreshed only
            // then.
            form.getWidget(putCommandProperties.getName()).setVisible(Storage.INTERNAL.equals(storageProperties.storage.getValue()));
            if (Storage.INTERNAL.equals(storageProperties.storage.getValue())) {
                putCommandProperties.refreshLayout(putCommandProperties.getForm(form.getName()));
            }
            snowflakeConnectionProperties.getForm(Form.ADVANCED).getWidget(snowflakeConnectionProperties.autoCommit.getName()).setHidden(true);
        }

        // localFileProperties builds only an Advanced form, so it is refreshed only for that form.
        if("Advanced".equals(form.getName())) {
            localFileProperties.refreshLayout(localFileProperties.getForm(form.getName()));
        }
    }

    public void afterStorageProperties() {
        // Only the Main form is refreshed here; storage-dependent widgets on the Advanced form are
        // not updated by this call.
        refreshLayout(getForm("Main"));
    }

    @Override
    protected Set<PropertyPathConnector> getAllSchemaPropertiesConnectors(boolean isOutputConnection) {
        // The component exposes no outgoing schema; the single incoming MAIN connector maps to the
        // schema property.
        if (isOutputConnection) {
            return Collections.emptySet();
        }
        return Collections.singleton(new PropertyPathConnector("MAIN", "schema"));
    }

    @Override
    public boolean postDeserialize(int version, PostDeserializeSetup setup, boolean persistent){
        boolean migrated = super.postDeserialize(version, setup, persistent);

        if(version < ACTION_ON_STORAGE_FOLDER_VERSION){
            // Data older than version 1 has only the boolean: true becomes CANCEL and false
            // becomes ADD.
            NonEmptyStorageFolderAction prevAction = stopOnNonEmptyStorageFolder.getValue() ?
                    NonEmptyStorageFolderAction.CANCEL :
                    NonEmptyStorageFolderAction.ADD;
            nonEmptyStorageFolderAction.setValue(prevAction);
            migrated = true;
        }

        // Version 0 data passes both checks, so both migrations run in order; version 1 data runs
        // only this one.
        if(version < CUSTOM_STAGE_PREFIX_OB_VERSION){
            storageProperties.internalConnection.useCustomStagePrefix.setValue(false);
            migrated = true;
        }

        return migrated;
    }

    @Override
    public int getVersionNumber() {
        // Reports 2, so data saved now skips both migration branches when it is loaded.
        return CUSTOM_STAGE_PREFIX_OB_VERSION;
    }
}
