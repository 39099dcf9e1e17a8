/*
 * Groups the three storage settings of a bulk load and shows one of them at a time.
 * setupProperties selects S3 and turns the custom location off, and setupLayout places each
 * storage's main and advanced forms under this one's matching forms. refreshLayout then hides the
 * forms of the storages not chosen, and on the advanced form it hides the custom location unless
 * that is turned on. afterStorage and afterUseCustomStorageLocation rerun it on the forms each
 * change affects, so the layout must exist before they are called.
 */
package org.talend.components.snowflake.ee;

import org.talend.components.snowflake.ee.azure.AzureProperties;
import org.talend.components.snowflake.ee.s3.S3Properties;
import org.talend.components.snowflake.ee.snowflake.SnowflakeInternalProperties;
import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

/** The storage of the staged files (S3, Azure Blob or the internal stage), or a custom location given as is. */
public class StorageProperties extends PropertiesImpl {

    private static final long serialVersionUID = 1L;

    public Property<Storage> storage = PropertyFactory.newEnum("storage", Storage.class);

    public Property<Boolean> useCustomStorageLocation = PropertyFactory.newBoolean("useCustomStorageLocation");

    /**
     * Required, yet shown only while useCustomStorageLocation is true.
     */
    public Property<String> customStorageLocation = PropertyFactory.newString("customStorageLocation").setRequired();

    public S3Properties s3Connection = new S3Properties("s3Connection");

    public AzureProperties azureConnection = new AzureProperties("azureConnection");

    public SnowflakeInternalProperties internalConnection = new SnowflakeInternalProperties("internalConnection");

    public StorageProperties(final String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        // S3 is preselected, so the S3 settings are the ones shown first.
        storage.setValue(Storage.S3);
        useCustomStorageLocation.setValue(false);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form main = Form.create(this, Form.MAIN);
        main.addRow(storage);
        main.addRow(s3Connection.getForm(Form.MAIN));
        main.addRow(azureConnection.getForm(Form.MAIN));
        main.addRow(internalConnection.getForm(Form.MAIN));
        Form advanced = Form.create(this, Form.ADVANCED);
        advanced.addRow(useCustomStorageLocation);
        // Added as a column, so it sits on the same row as the check box that turns it on.
        advanced.addColumn(customStorageLocation);
        advanced.addRow(s3Connection.getForm(Form.ADVANCED));
        advanced.addRow(azureConnection.getForm(Form.ADVANCED));
        advanced.addRow(internalConnection.getForm(Form.ADVANCED));
    }

    /** Shows the settings of the chosen storage only; the custom location only when it is used. */
    @Override
    public void refreshLayout(final Form form) {
        super.refreshLayout(form);
        // Stops before any widget lookup when there is no form to refresh.
        if (form == null) {
            return;
        }
        Storage current = storage.getValue();
        form.getWidget(s3Connection.getName()).setVisible(Storage.S3.equals(current));
        form.getWidget(azureConnection.getName()).setVisible(Storage.AZURE.equals(current));
        form.getWidget(internalConnection.getName()).setVisible(Storage.INTERNAL.equals(current));
        if (Form.ADVANCED.equals(form.getName())) {
            // Only the advanced form holds this widget, so the lookup is skipped on the main form.
            form.getWidget(customStorageLocation.getName()).setVisible(useCustomStorageLocation.getValue());
        }
    }

    /**
     * A storage change affects both forms, because every storage has widgets on the main and the
     * advanced form.
     */
    public void afterStorage() {
        refreshLayout(getForm(Form.MAIN));
        refreshLayout(getForm(Form.ADVANCED));
    }

    /**
     * Only the advanced form holds the custom location, so only that form is refreshed.
     */
    public void afterUseCustomStorageLocation() {
        refreshLayout(getForm(Form.ADVANCED));
    }
}
