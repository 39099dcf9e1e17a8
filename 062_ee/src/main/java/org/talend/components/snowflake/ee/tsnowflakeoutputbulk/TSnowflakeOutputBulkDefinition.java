/*
 * Declares the tSnowflakeOutputBulk component. Its properties class is
 * TSnowflakeOutputBulkProperties, it supports only the INCOMING topology, it propagates its schema
 * automatically, and it reports no partitioning. getRuntimeInfo resolves the runtime jar from its
 * Maven coordinates and its computed dependency file, and names the sink class to load from that
 * jar.
 */
package org.talend.components.snowflake.ee.tsnowflakeoutputbulk;

import java.util.EnumSet;
import java.util.Set;

import org.talend.components.api.component.ConnectorTopology;
import org.talend.components.api.component.runtime.DependenciesReader;
import org.talend.components.api.component.runtime.ExecutionEngine;
import org.talend.components.api.component.runtime.JarRuntimeInfo;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.components.snowflake.SnowflakeDefinition;
import org.talend.components.snowflake.SnowflakeTableProperties;
import org.talend.daikon.runtime.RuntimeInfo;

public class TSnowflakeOutputBulkDefinition extends SnowflakeDefinition {

    public static final String COMPONENT_NAME = "tSnowflakeOutputBulk";

    /**
     * Loaded by name from the runtime jar, so moving or renaming the sink class means updating
     * this string.
     */
    public static final String OUTPUT_BULK_SINK_CLASS = "org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk.SnowflakeOutputBulkSink";

    /**
     * Paired with RUNTIME_MVN_ARTIFACT_ID; the two must name the same artifact for the dependency
     * file lookup to match the jar.
     */
    public static final String RUNTIME_MVN_URL = "mvn:org.talend.components/components-snowflake-ee-runtime";

    public static final String RUNTIME_MVN_ARTIFACT_ID =  "components-snowflake-ee-runtime";

    public TSnowflakeOutputBulkDefinition() {
        super(COMPONENT_NAME);
    }

    @Override
    public boolean isSchemaAutoPropagate() {
        return true;
    }


    /**
     * Partitioning is not supported.
     *
     * @return Partitioning info.
     */
    @Override
    public String getPartitioning() {
        return "None";
    }


    @Override
    public Class<? extends ComponentProperties> getPropertyClass() {
        return TSnowflakeOutputBulkProperties.class;
    }

    @Override
    public RuntimeInfo getRuntimeInfo(ExecutionEngine engine, ComponentProperties properties, ConnectorTopology componentType) {
        assertEngineCompatibility(engine);
        // Any other topology yields null, consistent with getSupportedConnectorTopologies listing
        // only INCOMING.
        if (componentType == ConnectorTopology.INCOMING) {
            return new JarRuntimeInfo(RUNTIME_MVN_URL, DependenciesReader
                    .computeDependenciesFilePath("org.talend.components", RUNTIME_MVN_ARTIFACT_ID), OUTPUT_BULK_SINK_CLASS);
        }

        return null;
    }

    @Override
    public Class<? extends ComponentProperties>[] getNestedCompatibleComponentPropertiesClass() {
        // Appends SnowflakeTableProperties to the classes inherited from SnowflakeDefinition, so
        // those nested properties are accepted too.
        return concatPropertiesClasses(
                super.getNestedCompatibleComponentPropertiesClass(),
                new Class[] { SnowflakeTableProperties.class });
    }

    @Override
    public Set<ConnectorTopology> getSupportedConnectorTopologies() {
        return EnumSet.of(ConnectorTopology.INCOMING);
    }
}
