/*
 * Holds the user-set options for one Google Analytics 4 read: the connection and property to
 * query, the date range, the requested dimensions and metrics, plus advanced metrics and JSON
 * filter clauses. Lombok's @Data generates the accessors, equals, hashCode and toString, and
 * Serializable lets the settings travel with the component. The property list comes from the
 * GA_LIST_PROPERTIES suggestion action, which is passed the datastore, so a connection must be set
 * before properties can be suggested.
 */
package org.talend.components.google.analytics4.dataset;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.google.analytics4.datastore.GADatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Code;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Dataset configuration for Google Analytics 4.
 */
@DataSet("GoogleAnalytics4Dataset")
@GridLayouts({
        // The main form covers the core query; the Advanced form lists datastore again so the
        // connection's own Advanced rows, such as its read timeout, have a place there.
        @GridLayout({@GridLayout.Row("datastore"), @GridLayout.Row("propertyId"), @GridLayout.Row("dateRange"),
                     @GridLayout.Row("dimensions"), @GridLayout.Row("metrics")}),
        @GridLayout(names = "Advanced",
                value = {@GridLayout.Row("datastore"), @GridLayout.Row("advancedMetrics"),
                         @GridLayout.Row("dimensionFilterClauses"), @GridLayout.Row("metricFilterClauses")})})
@Data
@Documentation("Google Analytics4 dataset configuration.")
public class GADataset implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Google Analytics 4 connection.")
    private GADatastore datastore;

    @Option
    @Required
    @Suggestable(value = "GA_LIST_PROPERTIES", parameters = {"datastore"})
    @Documentation("The Analytics 4 property ID from which to retrieve data.")
    private String propertyId;

    @Option
    @Documentation("Date range.")
    private DateRangeConfig dateRange;

    @Option
    @Documentation("The dimensions requested.")
    private List<DimensionConfig> dimensions;

    @Option
    @Documentation("The metrics requested.")
    private List<MetricConfig> metrics;

    @Option
    @Documentation("Advanced metrics configuration.")
    private List<AdvancedMetricConfig> advancedMetrics;

    // Both filter clauses are free-form text edited in a JSON code widget; nothing in this class
    // parses or validates them.
    @Option
    @Code("json")
    @Documentation("The dimension filter clauses for filtering dimension values.")
    private String dimensionFilterClauses;

    @Option
    @Code("json")
    @Documentation("The metric filter clauses.")
    private String metricFilterClauses;
}
