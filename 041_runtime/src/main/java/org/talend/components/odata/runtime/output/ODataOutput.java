/*
 * Declares the OData "Output" processor component by binding the generic abstract output to its
 * own configuration type. The constructor forwards the configuration, service and i18n messages to
 * the superclass.
 */
package org.talend.components.odata.runtime.output;

import org.talend.components.odata.service.ODataI18N;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;

@Version
@Processor(name = "Output")
@Icon(value = Icon.IconType.CUSTOM, custom = "odata-output")
@Documentation("OData Output cloud connector.")
public class ODataOutput extends AbstractODataOutput<ODataOutputConfiguration> {

    public ODataOutput(ODataOutputConfiguration configuration, ODataService oDataService, ODataI18N i18N) {
        super(configuration, oDataService, i18N);
    }

    /**
     * The generic type and this configuration are the same class, so the object passed in is
     * returned as is, with no conversion.
     */
    @Override
    public ODataOutputConfiguration translateConfig(ODataOutputConfiguration configuration) {
        return configuration;
    }
}
