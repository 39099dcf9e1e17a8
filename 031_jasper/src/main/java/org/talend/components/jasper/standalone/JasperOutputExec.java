package org.talend.components.jasper.standalone;

import java.io.Serializable;

import lombok.Generated;

import org.talend.components.jasper.service.JasperOutputService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

/**
 * Standalone executor of the Jasper output component: generates a
 * JasperReports report from a CSV source file against a .jrxml template, then
 * publishes the processed line count as the NB_LINE return variable.
 */
@Version(1)
@DriverRunner(name = "OutputExec")
@ReturnVariables.ReturnVariable(value = "NB_LINE", availability = ReturnVariables.ReturnVariable.AVAILABILITY.AFTER,
        type = Integer.class, description = "Number of lines")
@Icon(value = Icon.IconType.CUSTOM, custom = "jasperOutputExec")
@Documentation("Generates a JasperReports document from a CSV source file and a .jrxml template.")
public class JasperOutputExec implements Serializable {

    private final JasperOutputExecConfiguration configuration;

    private final JasperOutputService service;

    /**
     * Runtime context holder used to publish the NB_LINE return variable.
     * Marked {@code transient} as it is not serialized with the component.
     */
    @RuntimeContext
    private transient RuntimeContextHolder context;

    public JasperOutputExec(@Option("configuration") final JasperOutputExecConfiguration configuration,
            final JasperOutputService service) {
        this.configuration = configuration;
        this.service = service;
    }

    /**
     * Executes the Jasper report generation.
     */
    @RunAtDriver
    public void run() {
        int lineCount = service.generateReportFromCsv(configuration);
        if (context != null) {
            context.set("NB_LINE", lineCount);
        }
    }

    // Package-private setter allowing the runtime context holder to be injected directly.
    @Generated
    void setContext(final RuntimeContextHolder context) {
        this.context = context;
    }
}
