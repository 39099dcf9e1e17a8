/*
 * Configures the options string for the PUT command and the command's retry count.
 * putCommandOptions selects a mode. DEFAULT writes the fixed default string into
 * effectivePutCommandOptions, TABLE writes the string generated from putCommandOptionsTable, and
 * MANUAL leaves whatever the user typed. refreshLayout shows the table only in TABLE mode and
 * makes the effective field editable only in MANUAL mode. Both after-callbacks recompute the
 * string first and then refresh the Advanced form, so the text and its editability match the
 * current mode.
 */
package org.talend.components.snowflake.ee.tsnowflakeoutputbulk;

import org.talend.components.snowflake.ee.CommandConfigurationMode;
import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.presentation.Widget;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

public class PutCommandProperties extends PropertiesImpl {

    private static final long serialVersionUID = 1L;

    public final static int DEFAULT_PUT_COMMAND_ERROR_RETRY = 3;

    public Property<CommandConfigurationMode> putCommandOptions = PropertyFactory.newEnum("putCommandOptions", CommandConfigurationMode.class);
    public PutCommandOptionsTable putCommandOptionsTable = new PutCommandOptionsTable("putCommandOptionsTable");
    public Property<String> effectivePutCommandOptions = PropertyFactory.newString("effectivePutCommandOptions");

    public Property<Integer> putCommandErrorRetry = PropertyFactory.newInteger("putCommandErrorRetry");

    public PutCommandProperties(String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();

        // No mode is set here, so the effective field holds the default string until a mode is
        // chosen.
        effectivePutCommandOptions.setValue(PutCommandOptionsTable.DEFAULT_PUT_COMMAND_OPTIONS);

        putCommandErrorRetry.setValue(DEFAULT_PUT_COMMAND_ERROR_RETRY);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form advanced = Form.create(this, "Advanced");
        advanced.addRow(putCommandOptions);
        advanced.addColumn(effectivePutCommandOptions);
        advanced.addRow(new Widget(putCommandOptionsTable).setWidgetType(Widget.TABLE_WIDGET_TYPE));
        advanced.addRow(putCommandErrorRetry);
    }

    @Override
    public void refreshLayout(Form form) {
        super.refreshLayout(form);

        if(form.getName().equals("Advanced")) {
            // Each check calls equals on the constant, so a null mode hides the table and leaves
            // the effective field read-only.
            form.getWidget(putCommandOptionsTable.getName()).setVisible(CommandConfigurationMode.TABLE.equals(putCommandOptions.getValue()));
            form.getWidget(effectivePutCommandOptions.getName()).setReadonly(!CommandConfigurationMode.MANUAL.equals(putCommandOptions.getValue()));
        }
    }

    private void updateEffectiveOptionsValue() {
        // MANUAL has no branch, so typed text is kept as is; a null mode likewise changes nothing.
        if(CommandConfigurationMode.DEFAULT.equals(putCommandOptions.getValue())) {
            effectivePutCommandOptions.setValue(PutCommandOptionsTable.DEFAULT_PUT_COMMAND_OPTIONS);
        } else if (CommandConfigurationMode.TABLE.equals(putCommandOptions.getValue())) {
            effectivePutCommandOptions.setValue(putCommandOptionsTable.generateCommandOptions());
        }
    }

    public void afterPutCommandOptions() {
        updateEffectiveOptionsValue();
        refreshLayout(getForm("Advanced"));
    }


    /**
     * Same steps as afterPutCommandOptions, so editing table rows regenerates the effective string
     * while in TABLE mode.
     */
    public void afterPutCommandOptionsTable() {
        updateEffectiveOptionsValue();
        refreshLayout(getForm("Advanced"));
    }
}
