// Stand-in for the component framework's SchemaProperty: only the members the connectors call.
package org.talend.sdk.component.api.record;

public interface SchemaProperty {

    String LOGICAL_TYPE = "talend.component.schema.logicalType";

    enum LogicalType {
        DATE("date"),
        TIME("time"),
        TIMESTAMP("timestamp");

        private final String key;

        LogicalType(final String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }
}
