/*
 * Describes an S3 stage location and the client settings used to reach it. setupProperties chooses
 * us-east-1 and turns off both the role and the custom client configuration. setupLayout nests the
 * role form in the main form and the option table in the advanced one. refreshLayout shows the
 * role form only while assumeRole is ticked, and on the advanced form shows either the option
 * table or the plain retry count, never both. getStorageLocation turns the folder into a key
 * prefix ending in a slash.
 */
package org.talend.components.snowflake.ee.s3;

import java.util.ArrayList;
import java.util.List;

import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.presentation.Widget;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

/** S3 storage of the staged files: keys, region, bucket and folder, client settings and an optional role. */
public class S3Properties extends PropertiesImpl {

    private static final long serialVersionUID = 1L;

    /** Client options of the connection configuration table. */
    public enum ClientOption {
        CONNECTION_TIMEOUT,
        SOCKET_TIMEOUT,
        MAX_CONNECTIONS,
        MAX_ERROR_RETRY,
        RETRY_MODE,
        PROTOCOL,
        USER_AGENT,
        PROXY_HOST,
        PROXY_PORT,
        PROXY_USERNAME,
        PROXY_PASSWORD,
        PROXY_DOMAIN,
        PROXY_WORKSTATION
    }

    /** Option / value rows of the client configuration. */
    public static class ConnectionConfigurationTable extends PropertiesImpl {

        private static final long serialVersionUID = 1L;

        /**
         * The names offered here are limited to the ClientOption constants by setupProperties.
         */
        public Property<List<String>> option = PropertyFactory.newList("option");

        /**
         * Values are held as plain objects, each in the same position as its option name.
         */
        public Property<List<Object>> value = PropertyFactory.newList("value");

        public ConnectionConfigurationTable(final String name) {
            super(name);
        }

        @Override
        public void setupProperties() {
            super.setupProperties();
            // Builds the allowed names from the enum constants in declaration order, so a constant
            // added to ClientOption is offered without other changes.
            List<String> names = new ArrayList<>();
            for (ClientOption clientOption : ClientOption.values()) {
                names.add(clientOption.name());
            }
            option.setPossibleValues(names);
        }
    }

    public Property<String> accessKey = PropertyFactory.newString("accessKey").setRequired();

    public Property<String> secretKey = PropertyFactory.newString("secretKey").setRequired();

    public Property<S3Region> s3Region = PropertyFactory.newEnum("s3Region", S3Region.class);

    public Property<String> bucket = PropertyFactory.newString("bucket").setRequired();

    public Property<String> folder = PropertyFactory.newString("folder").setRequired();

    /**
     * When true, the option table takes the place of the single retry count on the advanced form.
     */
    public Property<Boolean> useCustomConnectionConfiguration = PropertyFactory.newBoolean("useCustomConnectionConfiguration");

    public Property<Integer> maxErrorRetry = PropertyFactory.newInteger("maxErrorRetry");

    public ConnectionConfigurationTable connectionConfigurationTable = new ConnectionConfigurationTable("connectionConfigurationTable");

    public Property<Boolean> assumeRole = PropertyFactory.newBoolean("assumeRole");

    public AssumeRoleProperties assumeRoleProperties = new AssumeRoleProperties("assumeRoleProperties");

    public S3Properties(final String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        // US_EAST_1 is preselected, so a new component targets us-east-1 until another region is
        // picked.
        s3Region.setValue(S3Region.US_EAST_1);
        useCustomConnectionConfiguration.setValue(false);
        assumeRole.setValue(false);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form main = Form.create(this, Form.MAIN);
        main.addRow(accessKey).addColumn(secretKey).addRow(s3Region).addRow(bucket).addColumn(folder);
        main.addRow(assumeRole).addRow(assumeRoleProperties.getForm(Form.MAIN));
        Form advanced = Form.create(this, Form.ADVANCED);
        advanced.addRow(maxErrorRetry).addRow(useCustomConnectionConfiguration);
        // Shown as a table widget, so the user edits option and value rows rather than single
        // fields.
        advanced.addRow(new Widget(connectionConfigurationTable).setWidgetType(Widget.TABLE_WIDGET_TYPE));
    }

    @Override
    public void refreshLayout(final Form form) {
        super.refreshLayout(form);
        // On the main form, the nested role form follows the assumeRole box.
        if (Form.MAIN.equals(form.getName())) {
            form.getWidget(assumeRoleProperties.getName()).setVisible(assumeRole.getValue());
        } else if (Form.ADVANCED.equals(form.getName())) {
            form.getWidget(connectionConfigurationTable.getName()).setVisible(useCustomConnectionConfiguration.getValue());
            // The retry count is hidden exactly while the table is shown, so the two are never
            // visible together.
            form.getWidget(maxErrorRetry.getName()).setVisible(!useCustomConnectionConfiguration.getValue());
        }
    }

    /** The key prefix of the staged files: the folder, ending with "/". */
    public String getStorageLocation() {
        // A null folder counts as empty; "data" becomes "data/", while "" and "data/" are returned
        // unchanged.
        String value = folder.getValue() == null ? "" : folder.getValue();
        return value.isEmpty() || value.endsWith("/") ? value : value + "/";
    }
}
