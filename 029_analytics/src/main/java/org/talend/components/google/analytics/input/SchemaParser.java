/*
 * Turns a reporting-API column header into a map of schema entries keyed by column name, which
 * callers use to type each record field. getSchemaEntries walks the dimension names first and then
 * the metric header entries, handing each to a protected builder method that a subclass may
 * override. Both builders produce nullable STRING entries. No state is kept between calls, so one
 * instance can serve any number of headers.
 */
package org.talend.components.google.analytics.input;

import com.google.api.services.analyticsreporting.v4.model.ColumnHeader;
import com.google.api.services.analyticsreporting.v4.model.MetricHeaderEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class SchemaParser {

    /**
    * Creates a map of Schema entries
    * 
    * @param builderFactory RecordBuilderFactory to build the schema entries
    * @param columnHeader   ColumnHeader driving the construction of the schema entries
    * @return Map of Schema.Entry indexed by its name: entry.getName()
    */
    public Map<String, Schema.Entry> getSchemaEntries(RecordBuilderFactory builderFactory, ColumnHeader columnHeader) {
        // A HashMap keeps no column order, so callers that need header order must iterate the
        // header itself.
        final Map<String, Schema.Entry> schemaEntries = new HashMap<>();

        // A null header yields an empty map rather than an exception.
        if (columnHeader != null) {

            // Dimensions
            if (columnHeader.getDimensions() != null) {
                final List<String> dimensions = columnHeader.getDimensions();
                for (String dimensionName : dimensions) {
                    schemaEntries.put(dimensionName, getDimensionSchemaEntry(builderFactory, dimensionName));
                }
            }

            // Metrics
            if (columnHeader.getMetricHeader() != null && columnHeader.getMetricHeader().getMetricHeaderEntries() != null) {
                final List<MetricHeaderEntry> metricHeaderEntries = columnHeader.getMetricHeader().getMetricHeaderEntries();
                for (MetricHeaderEntry metricHeaderEntry : metricHeaderEntries) {
                    // Null metric entries are skipped because the metric builder reads the entry's
                    // name.
                    if (metricHeaderEntry != null) {
                        String metricName = metricHeaderEntry.getName();
                        // Metrics are added after dimensions, so a metric that shares a
                        // dimension's name replaces that dimension's entry.
                        schemaEntries.put(metricName, getMetricSchemaEntry(builderFactory, metricHeaderEntry));
                    }
                }
            }
        }
        return schemaEntries;
    }

    protected Schema.Entry getDimensionSchemaEntry(RecordBuilderFactory builderFactory, String dimensionName) {
        return builderFactory.newEntryBuilder() //
                .withName(dimensionName) //
                .withType(Schema.Type.STRING) // Always return string
                .withNullable(true) //
                .build();
    }

    protected Schema.Entry getMetricSchemaEntry(RecordBuilderFactory builderFactory, MetricHeaderEntry metricHeaderEntry) {
        // Always return string
        return builderFactory.newEntryBuilder() //
                .withName(metricHeaderEntry.getName()) //
                .withType(Schema.Type.STRING) // Always return string
                .withNullable(true) //
                .build();
    }

}
