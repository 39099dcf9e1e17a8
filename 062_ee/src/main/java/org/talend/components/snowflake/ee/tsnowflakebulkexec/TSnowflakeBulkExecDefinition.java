/*
 * Declares the bulk-exec component to the framework: the component name, its properties class, the
 * return values it reports, and where its runtime lives. The component is startable and supports
 * only the NONE topology, so it has no data flowing in or out on a schema. getRuntimeInfo builds a
 * jar-based runtime description for that topology and returns null for any other. The runtime
 * class named by BULK_EXEC_RUNTIME_CLASS is loaded from the artifact given by the Maven URL and
 * artifact id.
 */
package org.talend.components.snowflake.ee.tsnowflakebulkexec;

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

public class TSnowflakeBulkExecDefinition extends SnowflakeDefinition {

    public static final String COMPONENT_NAME = "tSnowflakeBulkExec";

    /**
     * Fully qualified name of the runtime class; it is given as a string and is looked up in the
     * runtime jar.
     */
    public static final String BULK_EXEC_RUNTIME_CLASS =
            "org.talend.components.snowflake.ee.runtime.tsnowflakebulkexec.SnowflakeBulkExecRuntime";

    /**
     * Maven coordinates of the runtime jar; the artifact id below must match the last segment.
     */
    public static final String RUNTIME_MVN_URL =
            "mvn:org.talend.components/components-snowflake-ee-runtime";

    public static final String RUNTIME_MVN_ARTIFACT_ID =
            "components-snowflake-ee-runtime";

    public TSnowflakeBulkExecDefinition() {
        super(COMPONENT_NAME);
    }

    @Override
    public String getPartitioning() {
        // The component does no partitioning of its work.
        return "None";
    }

    @Override
    public boolean isConditionalInputs() {
        return true;
    }

    @Override
    public Class<? extends ComponentProperties> getPropertyClass() {
        return TSnowflakeBulkExecProperties.class;
    }

    @Override
    public Class<? extends ComponentProperties>[] getNestedCompatibleComponentPropertiesClass() {
        // Adds table settings to the nested property classes accepted from the parent definition,
        // so table properties from other Snowflake components can be reused here.
        return concatPropertiesClasses(
                super.getNestedCompatibleComponentPropertiesClass(),
                new Class[]{
                        SnowflakeTableProperties.class
                });
    }

    @Override
    public Property<?>[] getReturnProperties() {
        // After-run values exposed to the job: the error message, then the total, success and
        // reject record counts.
        return new Property[]{
                RETURN_ERROR_MESSAGE_PROP,
                RETURN_TOTAL_RECORD_COUNT_PROP,
                RETURN_SUCCESS_RECORD_COUNT_PROP,
                RETURN_REJECT_RECORD_COUNT_PROP
        };
    }

    @Override
    public RuntimeInfo getRuntimeInfo(ExecutionEngine engine, ComponentProperties properties, ConnectorTopology connectorTopology) {
        // The engine check runs first, before the topology is examined.
        assertEngineCompatibility(engine);
        if (ConnectorTopology.NONE.equals(connectorTopology)) {
            // The dependency list file path is built from the group id and the same artifact id as
            // the jar.
            return new JarRuntimeInfo(RUNTIME_MVN_URL,
                    DependenciesReader.computeDependenciesFilePath("org.talend.components", RUNTIME_MVN_ARTIFACT_ID),
                    BULK_EXEC_RUNTIME_CLASS);
        } else {
            // Null for any topology other than NONE, which matches the single topology declared as
            // supported.
            return null;
        }
    }

    @Override
    public Set<ConnectorTopology> getSupportedConnectorTopologies() {
        return EnumSet.of(ConnectorTopology.NONE);
    }

    @Override
    public boolean isStartable() {
        return true;
    }
}
