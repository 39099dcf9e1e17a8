package org.talend.components.jasper.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;

import lombok.Generated;

import org.talend.components.jasper.service.JasperOutputService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;

/**
 * Writes a Jasper report in batch mode: all incoming records are buffered and a single report document (HTML, PDF,
 * XLSX, ...) is generated once the input is exhausted.
 */
@Version(1)
@Processor(name = "Output")
@Icon(value = Icon.IconType.CUSTOM, custom = "jasperOutput")
@Documentation("Generates a JasperReports document from the incoming records and a .jrxml template.")
public class JasperOutput implements Serializable {

    private final JasperOutputConfiguration configuration;
    private final JasperOutputService service;
    private final transient List<Record> buffer = new ArrayList<>();

    /**
     * Runtime context used to publish runtime statistics (NB_LINE). May be null when no runtime context is injected.
     */
    @RuntimeContext
    private transient RuntimeContextHolder context;

    public JasperOutput(@Option("configuration") final JasperOutputConfiguration configuration,
                        final JasperOutputService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @ElementListener
    public void collect(@Input final Record defaultInput) {
        buffer.add(defaultInput);
    }

    @PreDestroy
    public void generate() {
        int lineCount = service.generateReport(configuration, buffer);
        // Publish NB_LINE in the runtime context
        if (context != null) {
            context.set("NB_LINE", lineCount);
        }
    }

    @Generated
    void setContext(final RuntimeContextHolder context) {
        this.context = context;
    }
}
