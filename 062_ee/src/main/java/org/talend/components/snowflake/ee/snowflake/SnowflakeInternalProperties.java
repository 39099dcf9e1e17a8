/*
 * Holds the settings for staging files in a Snowflake internal stage and turns them into one
 * location string. getStorageLocation chooses a custom stage path first, then a custom stage
 * prefix, and otherwise a folder under the current user's stage. refreshLayout shows only the
 * widgets that matter for the chosen option, and the two after-callbacks re-run it on the advanced
 * form when a checkbox changes. setupProperties sets both flags to false, so the boolean checks in
 * refreshLayout and getStorageLocation never unbox a null.
 */
package org.talend.components.snowflake.ee.snowflake;

import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;
import org.talend.daikon.serialize.migration.SerializeSetVersion;

public class SnowflakeInternalProperties extends PropertiesImpl implements SerializeSetVersion {

    private static final long serialVersionUID = 1L;

    /**
     * Snowflake's notation for the current user's stage; the folder name and a closing slash are
     * appended to it.
     */
    private static final String CURRENT_USER_STAGE_PREFIX = "@~/";

    public Property<String> stageFolder = PropertyFactory.newString("stageFolder").setRequired();

    public Property<Boolean> useCustomStagePath = PropertyFactory.newBoolean("useCustomStagePath");

    public Property<String> customStagePath = PropertyFactory.newString("customStagePath").setRequired();

    public Property<Boolean> useCustomStagePrefix = PropertyFactory.newBoolean("useCustomStagePrefix");

    public Property<String> customStagePrefix = PropertyFactory.newString("customStagePrefix").setRequired();

    public SnowflakeInternalProperties(String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();

        useCustomStagePath.setValue(false);
        useCustomStagePrefix.setValue(false);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        Form mainForm = Form.create(this, Form.MAIN);
        mainForm.addRow(stageFolder);

        Form advancedForm = Form.create(this, Form.ADVANCED);

        advancedForm.addRow(useCustomStagePath);
        advancedForm.addColumn(customStagePath);
        advancedForm.addRow(useCustomStagePrefix);
        advancedForm.addColumn(customStagePrefix);
    }

    @Override
    public void refreshLayout(Form form) {
        super.refreshLayout(form);
        if (Form.MAIN.equals(form.getName())) {
            // The folder is shown only when neither custom option is on, because
            // getStorageLocation ignores it in both of those cases.
            form.getWidget(stageFolder.getName()).setVisible(!useCustomStagePath.getValue() && !useCustomStagePrefix.getValue());
        }
        if (Form.ADVANCED.equals(form.getName())) {
            form.getWidget(customStagePath.getName()).setVisible(useCustomStagePath.getValue());
            form.getWidget(customStagePrefix.getName()).setVisible(useCustomStagePrefix.getValue());
        }
    }

    /**
     * If both flags are true, the path wins. Examples: path "mystage/dir" gives "mystage/dir/", a
     * prefix is returned exactly as typed with no slash added, and folder "tmp" gives "@~/tmp/".
     */
    public String getStorageLocation() {
        if (useCustomStagePath.getValue()) {
            return customStagePath.getValue() + '/';
        } else if (useCustomStagePrefix.getValue()) {
            return customStagePrefix.getValue();
        }
        return CURRENT_USER_STAGE_PREFIX + stageFolder.getValue() + '/';
    }

    @SuppressWarnings("unused")
    public void afterUseCustomStagePath() {
        // Only the advanced form is refreshed here, which is where the custom path widget is shown
        // or hidden.
        refreshLayout(getForm(Form.ADVANCED));
    }

    @SuppressWarnings("unused")
    public void afterUseCustomStagePrefix() {
        refreshLayout(getForm(Form.ADVANCED));
    }

    @Override
    public int getVersionNumber() {
        // Serialized settings carry this number so that a migration step can tell older saved data
        // apart.
        return 1;
    }
}
