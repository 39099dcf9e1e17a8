// Stand-in for the maker's Snowflake connection settings: account, user, password, warehouse, database,
// schema, role, auto-commit, and extra JDBC URL parameters (name=value&...).
package org.talend.components.snowflake;

import org.talend.components.api.properties.ComponentPropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

public class SnowflakeConnectionProperties extends ComponentPropertiesImpl {

    private static final long serialVersionUID = 1L;

    public Property<String> account = PropertyFactory.newString("account").setRequired();

    public Property<String> userId = PropertyFactory.newString("userId").setRequired();

    public Property<String> password = PropertyFactory.newString("password");

    public Property<String> warehouse = PropertyFactory.newString("warehouse");

    public Property<String> db = PropertyFactory.newString("db").setRequired();

    public Property<String> schemaName = PropertyFactory.newString("schemaName").setRequired();

    public Property<String> role = PropertyFactory.newString("role");

    public Property<Boolean> autoCommit = PropertyFactory.newBoolean("autoCommit");

    public Property<String> jdbcParameters = PropertyFactory.newString("jdbcParameters");

    public SnowflakeConnectionProperties(final String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        autoCommit.setValue(true);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        for (String name : new String[] { Form.MAIN, Form.REFERENCE }) {
            Form form = Form.create(this, name);
            form.addRow(account).addRow(userId).addColumn(password).addRow(warehouse).addRow(db).addColumn(schemaName);
        }
        Form advanced = Form.create(this, Form.ADVANCED);
        advanced.addRow(role).addRow(autoCommit).addRow(jdbcParameters);
    }

    public String getDatabase() {
        return db.getValue();
    }

    public String getSchemaPermanent() {
        return schemaName.getValue();
    }

    public String getConnectionUrl() {
        StringBuilder url = new StringBuilder("jdbc:snowflake://").append(account.getValue())
                .append(".snowflakecomputing.com/?db=").append(db.getValue()).append("&schema=").append(schemaName.getValue());
        if (warehouse.getValue() != null && !warehouse.getValue().isEmpty()) {
            url.append("&warehouse=").append(warehouse.getValue());
        }
        if (role.getValue() != null && !role.getValue().isEmpty()) {
            url.append("&role=").append(role.getValue());
        }
        if (jdbcParameters.getValue() != null && !jdbcParameters.getValue().isEmpty()) {
            url.append('&').append(jdbcParameters.getValue());
        }
        return url.toString();
    }
}
