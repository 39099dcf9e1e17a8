// Stand-in for the maker's Snowflake output settings: connection, table (with its schema), output action,
// table action, column options, the reject schema and flags. Loading stored settings calls migrateProperties
// with the stored version.
package org.talend.components.snowflake.tsnowflakeoutput;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.components.api.component.PropertyPathConnector;
import org.talend.components.common.FixedConnectorsComponentProperties;
import org.talend.components.common.SchemaProperties;
import org.talend.components.common.tableaction.TableAction;
import org.talend.components.snowflake.SnowflakeConnectionProperties;
import org.talend.components.snowflake.SnowflakeTableProperties;
import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.presentation.Widget;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;
import org.talend.daikon.serialize.PostDeserializeSetup;
import org.talend.daikon.serialize.migration.SerializeSetVersion;

/**
 * Defines the output settings tree and its forms. setupProperties fills the defaults: INSERT, no
 * table action, uppercase and empty-to-null on, and every other flag off. It also sets a reject
 * schema of nine optional string fields. setupLayout puts connection, table and the actions on the
 * main form, and the flags and column-type table on the advanced one. Schema lookup maps the
 * output side to the reject connector and the input side to table.main. postDeserialize runs the
 * parent's step, then migrateProperties, and reports a change if either one does.
 */
public class TSnowflakeOutputProperties extends FixedConnectorsComponentProperties implements SerializeSetVersion {

    private static final long serialVersionUID = 1L;

    public enum OutputAction {
        INSERT,
        UPDATE,
        UPSERT,
        DELETE
    }

    /** Column name -> database type pairs, one list per column of the table. */
    public static class DbTypeTable extends PropertiesImpl {

        private static final long serialVersionUID = 1L;

        public Property<List<String>> column = PropertyFactory.newList("column");

        public Property<List<String>> dbtype = PropertyFactory.newList("dbtype");

        public DbTypeTable(final String name) {
            super(name);
        }
    }

    public static final PropertyPathConnector MAIN_CONNECTOR = new PropertyPathConnector("MAIN", "table.main");

    public static final PropertyPathConnector REJECT_CONNECTOR = new PropertyPathConnector("REJECT", "schemaReject");

    public SnowflakeConnectionProperties connection = new SnowflakeConnectionProperties("connection");

    public SnowflakeTableProperties table = new SnowflakeTableProperties("table");

    public Property<OutputAction> outputAction = PropertyFactory.newEnum("outputAction", OutputAction.class);

    public Property<TableAction.TableActionEnum> tableAction = PropertyFactory.newEnum("tableAction",
            TableAction.TableActionEnum.class);

    public Property<Boolean> convertColumnsAndTableToUppercase = PropertyFactory.newBoolean("convertColumnsAndTableToUppercase");

    public Property<Boolean> useSchemaDatePattern = PropertyFactory.newBoolean("useSchemaDatePattern");

    public Property<Boolean> convertEmptyStringsToNull = PropertyFactory.newBoolean("convertEmptyStringsToNull");

    public Property<Boolean> dieOnError = PropertyFactory.newBoolean("dieOnError");

    public Property<Boolean> usePersonalDBType = PropertyFactory.newBoolean("usePersonalDBType");

    public DbTypeTable dbtypeTable = new DbTypeTable("dbtypeTable");

    public Property<Boolean> useDBMappingFile = PropertyFactory.newBoolean("useDBMappingFile");

    public Property<Boolean> useDateMapping = PropertyFactory.newBoolean("useDateMapping");

    public Property<Boolean> useStrictSchema = PropertyFactory.newBoolean("useStrictSchema");

    public SchemaProperties schemaReject = new SchemaProperties("schemaReject");

    public TSnowflakeOutputProperties(final String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        outputAction.setValue(OutputAction.INSERT);
        tableAction.setValue(TableAction.TableActionEnum.NONE);
        convertColumnsAndTableToUppercase.setValue(true);
        useSchemaDatePattern.setValue(false);
        convertEmptyStringsToNull.setValue(true);
        dieOnError.setValue(false);
        usePersonalDBType.setValue(false);
        useDBMappingFile.setValue(false);
        useDateMapping.setValue(false);
        useStrictSchema.setValue(false);
        Schema reject = SchemaBuilder.record("rejectOutput").fields()
                .optionalString("columnName").optionalString("rowNumber").optionalString("category")
                .optionalString("character").optionalString("errorMessage").optionalString("byteOffset")
                .optionalString("line").optionalString("sqlState").optionalString("code").endRecord();
        schemaReject.schema.setValue(reject);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form main = Form.create(this, Form.MAIN);
        main.addRow(connection.getForm(Form.REFERENCE));
        main.addRow(table.getForm(Form.REFERENCE));
        main.addRow(outputAction).addRow(tableAction).addRow(dieOnError);
        Form advanced = Form.create(this, Form.ADVANCED);
        advanced.addRow(connection.getForm(Form.ADVANCED));
        advanced.addRow(convertColumnsAndTableToUppercase).addRow(useSchemaDatePattern).addRow(convertEmptyStringsToNull)
                .addRow(usePersonalDBType).addRow(new Widget(dbtypeTable).setWidgetType(Widget.TABLE_WIDGET_TYPE)).addRow(useDBMappingFile).addRow(useDateMapping)
                .addRow(useStrictSchema);
    }

    @Override
    protected Set<PropertyPathConnector> getAllSchemaPropertiesConnectors(final boolean isOutputConnection) {
        return Collections.singleton(isOutputConnection ? REJECT_CONNECTOR : MAIN_CONNECTOR);
    }

    public SnowflakeConnectionProperties getConnectionProperties() {
        return connection;
    }

    public String getTableName() {
        return table.tableName.getValue();
    }

    @Override
    public int getVersionNumber() {
        return 0;
    }

    @Override
    public boolean postDeserialize(final int version, final PostDeserializeSetup setup, final boolean persistent) {
        boolean migrated = super.postDeserialize(version, setup, persistent);
        return migrateProperties(version) || migrated;
    }

    /** Migrates settings stored at an older version; returns whether a value changed. */
    protected boolean migrateProperties(final int version) {
        return false;
    }
}
