// Stand-in for the maker's SchemaProperties: one Avro schema.
package org.talend.components.common;

import org.apache.avro.Schema;
import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

public class SchemaProperties extends PropertiesImpl {

    private static final long serialVersionUID = 1L;

    public Property<Schema> schema = PropertyFactory.newProperty(Schema.class, "schema");

    public SchemaProperties(final String name) {
        super(name);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form.create(this, Form.MAIN).addRow(schema);
        Form.create(this, Form.REFERENCE).addRow(schema);
    }
}
