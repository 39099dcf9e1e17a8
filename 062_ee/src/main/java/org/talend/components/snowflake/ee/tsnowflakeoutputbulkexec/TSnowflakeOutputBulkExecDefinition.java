/*
 * Defines the tSnowflakeOutputBulkExec component, which takes rows from an incoming connection and
 * bulk-loads them into Snowflake. It supplies the properties class, the nested property classes it
 * accepts and the values it returns after a run. It resolves the runtime to a sink class inside a
 * jar found through a Maven URL and a computed dependencies file. Only incoming topologies are
 * supported, so no runtime is produced for a pure source use.
 */
package org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec;

import java.util.EnumSet;
import java.util.Set;

import org.talend.components.api.component.ConnectorTopology;
import org.talend.components.api.component.runtime.DependenciesReader;
import org.talend.components.api.component.runtime.ExecutionEngine;
import org.talend.components.api.component.runtime.JarRuntimeInfo;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.components.snowflake.SnowflakeDefinition;
import org.talend.components.snowflake.SnowflakeTableProperties;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.runtime.RuntimeInfo;

public class TSnowflakeOutputBulkExecDefinition extends SnowflakeDefinition {

    public static final String COMPONENT_NAME = "tSnowflakeOutputBulkExec";

    public static final String OUTPUT_BULK_EXEC_SINK_CLASS =
            "org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulkexec.SnowflakeOutputBulkExecSink";

    public static final String RUNTIME_MVN_URL = "mvn:org.talend.components/components-snowflake-ee-runtime";

    public static final String RUNTIME_MVN_ARTIFACT_ID = "components-snowflake-ee-runtime";

    public TSnowflakeOutputBulkExecDefinition() {
        super(COMPONENT_NAME);
    }

    @Override
    public String getPartitioning() {
        return "None";
    }

    @Override
    public boolean isConditionalInputs() {
        return true;
    }

    @Override
    public boolean isRejectAfterClose() {
        return true;
    }

    @Override
    public Class<? extends ComponentProperties> getPropertyClass() {
        return TSnowflakeOutputBulkExecProperties.class;
    }

    @Override
    public Class<? extends ComponentProperties>[] getNestedCompatibleComponentPropertiesClass() {
        // Adds the table properties class to the parent's list, so a nested table settings object
        // from another component can be reused here.
        return concatPropertiesClasses(super.getNestedCompatibleComponentPropertiesClass(),
                new Class[] { SnowflakeTableProperties.class });
    }

    @Override
    public Property<?>[] getReturnProperties() {
        // These four values are published after the run: error message plus total, successful and
        // rejected record counts.
        return new Property[] { RETURN_ERROR_MESSAGE_PROP, RETURN_TOTAL_RECORD_COUNT_PROP, RETURN_SUCCESS_RECORD_COUNT_PROP,
                RETURN_REJECT_RECORD_COUNT_PROP };
    }

    @Override
    public RuntimeInfo getRuntimeInfo(ExecutionEngine engine, ComponentProperties properties,
            ConnectorTopology componentType) {
        assertEngineCompatibility(engine);
        // Mirrors getSupportedConnectorTopologies: only INCOMING and INCOMING_AND_OUTGOING get a
        // runtime, and any other topology gets null.
        if (componentType == ConnectorTopology.INCOMING || componentType == ConnectorTopology.INCOMING_AND_OUTGOING) {
            // The dependencies file path is built from the group id and the runtime artifact id,
            // and the sink class named below is loaded from that jar.
            return new JarRuntimeInfo(RUNTIME_MVN_URL, DependenciesReader.computeDependenciesFilePath("org.talend.components", //$NON-NLS-1$
                    RUNTIME_MVN_ARTIFACT_ID), OUTPUT_BULK_EXEC_SINK_CLASS);
        }
        return null;
    }

    @Override
    public Set<ConnectorTopology> getSupportedConnectorTopologies() {
        return EnumSet.of(ConnectorTopology.INCOMING, ConnectorTopology.INCOMING_AND_OUTGOING);
    }

}
