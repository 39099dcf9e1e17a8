/*
 * Holds the Advanced-form settings for local data files: a chunk size and an optional custom local
 * folder. setupProperties seeds the defaults (chunk size 52,428,800, checkbox off) and setupLayout
 * places the three fields. refreshLayout shows the directory picker only while
 * useCustomLocalFolder is true, and afterUseCustomLocalFolder reruns that refresh when the
 * checkbox changes. Serialized data carries version 1, and data older than that has the checkbox
 * forced off when it is loaded.
 */
package org.talend.components.snowflake.ee.tsnowflakeoutputbulk;

import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.presentation.Widget;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;
import org.talend.daikon.serialize.PostDeserializeSetup;
import org.talend.daikon.serialize.migration.SerializeSetVersion;

public class LocalFileProperties extends PropertiesImpl implements SerializeSetVersion{

    private static final long serialVersionUID = 1L;

    /**
     * Serialization version at which the custom-folder option first exists; postDeserialize
     * migrates anything older.
     */
    private static final int CUSTOM_LOCAL_FOLDER_VERSION = 1;

    /**
     * 50 * 1024 * 1024 = 52,428,800; setupProperties writes it into chunkSize.
     */
    public final static int DEFAULT_CHUNK_SIZE = 50 * 1024 * 1024;

    public Property<Integer> chunkSize = PropertyFactory.newInteger("chunkSize");

    public Property<Boolean> useCustomLocalFolder = PropertyFactory.newBoolean("useCustomLocalFolder");

    /**
     * Marked required, yet its widget is shown only while useCustomLocalFolder is true.
     */
    public Property<String> localFolder = PropertyFactory.newString("localFolder").setRequired();

    public LocalFileProperties(final String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        chunkSize.setValue(DEFAULT_CHUNK_SIZE);
        useCustomLocalFolder.setValue( false);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form advancedForm = Form.create(this, "Advanced");
        advancedForm.addRow(chunkSize);
        advancedForm.addRow(useCustomLocalFolder);

        // Added as a column rather than a row, so the directory chooser sits on the checkbox's
        // row.
        advancedForm.addColumn(Widget.widget(localFolder)
                .setWidgetType(Widget.DIRECTORY_WIDGET_TYPE));
    }

    @Override
    public void refreshLayout(Form form) {
        super.refreshLayout(form);
        // The folder widget exists only on the Advanced form, so other forms keep whatever the
        // parent refresh set.
        if("Advanced".equals(form.getName())) {
            form.getWidget(localFolder.getName()).setVisible(useCustomLocalFolder.getValue());
        }
    }

    public void afterUseCustomLocalFolder(){
        // Refreshing the Advanced form makes the folder widget's visibility follow the checkbox
        // value just set.
        refreshLayout(getForm("Advanced"));
    }

    @Override
    public boolean postDeserialize(int version, PostDeserializeSetup setup, boolean persistent){
        boolean migrated = super.postDeserialize(version, setup, persistent);

        // Version 0 data predates the checkbox, so it is set to false and a migration is reported
        // even if the parent reported none.
        if(version < CUSTOM_LOCAL_FOLDER_VERSION){
            useCustomLocalFolder.setValue(false);
            migrated = true;
        }

        return migrated;
    }

    @Override
    public int getVersionNumber() {
        return CUSTOM_LOCAL_FOLDER_VERSION;
    }
}
