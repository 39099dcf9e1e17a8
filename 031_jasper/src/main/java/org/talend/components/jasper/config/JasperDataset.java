/*
 * Holds the report rendering settings: the datastore pointing at the .jrxml template, the output
 * format, an optional locale override and a character encoding. The main layout shows the template
 * and format, while the Advanced layout groups the locale pair with the encoding; the locale field
 * only becomes active once the override checkbox is ticked.
 */
package org.talend.components.jasper.config;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Dataset describing the Jasper report to render: which datastore template to use and how it must be rendered
 * (output format, locale, encoding).
 */
@DataSet("JasperDataset")
@GridLayouts({
        @GridLayout({
                @GridLayout.Row({ "datastore" }),
                @GridLayout.Row({ "reportType" }),
                @GridLayout.Row({ "specifyLocale" }),
                @GridLayout.Row({ "reportLocale" })
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row({ "specifyLocale", "reportLocale" }),
                @GridLayout.Row({ "encoding" })
        })
})
@Documentation("The Jasper report definition: template and output format.")
@Data
public class JasperDataset implements Serializable {

    @Option
    @Documentation("The Jasper report template connection.")
    private JasperDatastore datastore;

    // The field initializer repeats the @DefaultValue, so an instance built in plain Java gets the
    // same HTML format as one built from the form.
    @Option
    @DefaultValue("HTML")
    @Documentation("Output format of the generated report.")
    private ReportType reportType = ReportType.HTML;

    @Option
    @Documentation("Use a specific locale for the report instead of the JVM default locale.")
    private boolean specifyLocale;

    // Shown only while specifyLocale is true; the value is a language tag such as en-US, and the
    // form suggests values through the REPORT_LOCALES action.
    @Option
    @ActiveIf(target = "specifyLocale", value = "true")
    @DefaultValue("en-US")
    @Suggestable("REPORT_LOCALES")
    @Documentation("Locale used to fill the report.")
    private String reportLocale = "en-US";

    @Option
    @DefaultValue("ISO-8859-15")
    @Suggestable("REPORT_ENCODINGS")
    @Documentation("Character encoding used when reading CSV input and exporting text-based reports.")
    private String encoding = "ISO-8859-15";
}
