/*
 * Start and end dates of a report request, shown side by side and defaulting to 7daysAgo through
 * today.
 */
package org.talend.components.google.analytics4.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Date range of a report: dates as YYYY-MM-DD, "today", "yesterday" or "NdaysAgo".
 */
@GridLayout({@GridLayout.Row({"startDate", "endDate"})})
@Data
@Documentation("Date range.")
public class DateRangeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    // The @DefaultValue and the initializer hold the same value, so UI-built and code-built
    // instances start alike.
    @Option
    @DefaultValue("7daysAgo")
    @Documentation("Start date (inclusive).")
    private String startDate = "7daysAgo";

    // Kept in step with its @DefaultValue, like startDate.
    @Option
    @DefaultValue("today")
    @Documentation("End date (inclusive).")
    private String endDate = "today";
}
