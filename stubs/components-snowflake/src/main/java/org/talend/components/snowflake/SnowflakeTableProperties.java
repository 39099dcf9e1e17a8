// Stand-in for the maker's Snowflake table settings: the table name and its schema (main).
package org.talend.components.snowflake;

import org.talend.components.api.properties.ComponentPropertiesImpl;
import org.talend.components.common.SchemaProperties;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

public class SnowflakeTableProperties extends ComponentPropertiesImpl {

    private static final long serialVersionUID = 1L;

    public Property<String> tableName = PropertyFactory.newString("tableName").setRequired();

    public SchemaProperties main = new SchemaProperties("main");

    public SnowflakeTableProperties(final String name) {
        super(name);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form.create(this, Form.MAIN).addRow(tableName).addRow(main.getForm(Form.REFERENCE));
        Form.create(this, Form.REFERENCE).addRow(tableName).addRow(main.getForm(Form.REFERENCE));
    }
}
