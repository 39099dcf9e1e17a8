// Stand-in for the maker's base Snowflake component definition: name, flags, return values and helpers.
package org.talend.components.snowflake;

import java.util.Arrays;

import org.talend.components.api.component.ComponentDefinition;
import org.talend.components.api.component.runtime.ExecutionEngine;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.daikon.exception.TalendRuntimeException;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

public abstract class SnowflakeDefinition implements ComponentDefinition {

    public static final Property<String> RETURN_ERROR_MESSAGE_PROP = PropertyFactory.newString("ERROR_MESSAGE");

    public static final Property<Integer> RETURN_TOTAL_RECORD_COUNT_PROP = PropertyFactory.newInteger("NB_LINE");

    public static final Property<Integer> RETURN_SUCCESS_RECORD_COUNT_PROP = PropertyFactory.newInteger("NB_SUCCESS");

    public static final Property<Integer> RETURN_REJECT_RECORD_COUNT_PROP = PropertyFactory.newInteger("NB_REJECT");

    private final String name;

    public SnowflakeDefinition(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPartitioning() {
        return "AUTO";
    }

    public boolean isConditionalInputs() {
        return false;
    }

    public boolean isRejectAfterClose() {
        return false;
    }

    public boolean isSchemaAutoPropagate() {
        return false;
    }

    public boolean isStartable() {
        return false;
    }

    public Property<?>[] getReturnProperties() {
        return new Property[] { RETURN_ERROR_MESSAGE_PROP, RETURN_TOTAL_RECORD_COUNT_PROP };
    }

    @SuppressWarnings("unchecked")
    public Class<? extends ComponentProperties>[] getNestedCompatibleComponentPropertiesClass() {
        return new Class[] { SnowflakeConnectionProperties.class };
    }

    protected static Class<? extends ComponentProperties>[] concatPropertiesClasses(
            final Class<? extends ComponentProperties>[] first, final Class<? extends ComponentProperties>[] second) {
        Class<? extends ComponentProperties>[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    protected void assertEngineCompatibility(final ExecutionEngine engine) {
        if (engine != ExecutionEngine.DI) {
            throw TalendRuntimeException.createUnexpectedException("Engine not supported: " + engine);
        }
    }
}
