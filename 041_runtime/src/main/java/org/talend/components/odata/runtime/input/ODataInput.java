/*
 * Declares the OData "Input" emitter component by binding the generic abstract input to its own
 * configuration type. The constructor forwards the service, configuration and record builder
 * factory to the superclass unchanged.
 */
package org.talend.components.odata.runtime.input;

import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version
@Emitter(name = "Input")
@Icon(value = Icon.IconType.CUSTOM, custom = "odata-input")
@Documentation("Odata input cloud connector.")
@ReturnVariables.ReturnVariable(value = "@odata.count", description = "Count", type = Integer.class, availability = ReturnVariables.ReturnVariable.AVAILABILITY.AFTER)
public class ODataInput extends AbstractODataInput<ODataInputConfiguration> {

    public ODataInput(ODataService service, ODataInputConfiguration configuration,
            RecordBuilderFactory recordBuilderFactory) {
        super(service, configuration, recordBuilderFactory);
    }

    /**
     * The generic type and this component's configuration are the same class, so the argument is
     * returned as is, the same object, with no mapping.
     */
    @Override
    public ODataInputConfiguration translateConfiguration(ODataInputConfiguration config) {
        return config;
    }

}
