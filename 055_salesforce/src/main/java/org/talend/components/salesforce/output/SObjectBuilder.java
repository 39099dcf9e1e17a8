/*
 * Turns one input Record into an SObject for the configured module, keeping only columns present
 * in the main schema. The insert and update path writes values through applyFieldValue, while the
 * upsert path hands each column to UpsertRelationResolver so that lookup relationships and the Id
 * column are treated specially. Empty values are gathered in nullValueFields, which is instance
 * state cleared at the start of each build, so one builder must not build two objects at the same
 * time. When ignoreNull is off, the gathered names are sent as the object's fields to null.
 */
package org.talend.components.salesforce.output;

import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

import org.talend.components.salesforce.configuration.OutputAction;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

public class SObjectBuilder {

    private final OutputConfig configuration;

    private final Schema mainSchema;

    private final Schema moduleSchema;

    /**
     * Upper-cased module field names, used as a case-insensitive fallback when the exact module
     * lookup fails.
     */
    private final List<String> moduleFieldsUpper;

    private final UpsertRelationResolver relationResolver;

    private final ValueConverter valueConverter;

    /**
     * Reused across calls; each build clears it first, so it only ever holds names for the object
     * being built.
     */
    private final List<String> nullValueFields = new ArrayList<>();

    public SObjectBuilder(OutputConfig configuration, Schema mainSchema, Schema moduleSchema, List<String> moduleFieldsUpper,
            UpsertRelationResolver relationResolver, ValueConverter valueConverter) {
        this.configuration = configuration;
        this.mainSchema = mainSchema;
        this.moduleSchema = moduleSchema;
        this.moduleFieldsUpper = moduleFieldsUpper;
        this.relationResolver = relationResolver;
        this.valueConverter = valueConverter;
    }

    public SObject buildForInsertOrUpdate(Record input, boolean isInsert) {
        SObject so = new SObject();
        so.setType(configuration.getDataset().getModuleName());
        nullValueFields.clear();

        for (Schema.Entry f : input.getSchema().getEntries()) {
            // Insert never sends an Id; update keeps it.
            if (isInsert && "Id".equals(f.getName()))
                continue;

            Object value = valueConverter.extractValue(input, f);
            // Input columns missing from the main schema are dropped silently.
            Schema.Entry se = mainSchema.getEntry(f.getName());

            if (se != null) {
                applyFieldValue(so, f, se, value);
            }
        }

        // With ignoreNull on, empty values are simply left out and never cleared in Salesforce.
        if (!configuration.isIgnoreNull()) {
            so.setFieldsToNull(nullValueFields.toArray(new String[0]));
        }

        return so;
    }

    private void applyFieldValue(SObject so, Schema.Entry f, Schema.Entry se, Object value) {
        // Null and empty text count as empty; for insert an empty value is neither set nor nulled,
        // and only update records it for nulling.
        if (value != null && !value.toString().isEmpty()) {
            // The module entry supplies the type when the name matches exactly; if only the
            // upper-cased name matches, for example main-schema "name" against module "Name", the
            // main-schema entry and its spelling are used; with no match at all the value is
            // dropped.
            Schema.Entry moduleEntry = moduleSchema.getEntry(se.getName());
            if (moduleEntry != null) {
                valueConverter.addField(so, moduleEntry, se.getName(), value);
            } else if (moduleFieldsUpper.contains(se.getName().toUpperCase())) {
                valueConverter.addField(so, se, se.getName(), value);
            }
        } else if (configuration.getOutputAction() == OutputAction.UPDATE) {
            nullValueFields.add(f.getName());
        }
    }

    public SObject buildForUpsert(Record input, String upsertKeyColumn) {
        SObject so = new SObject();
        so.setType(configuration.getDataset().getModuleName());
        nullValueFields.clear();

        for (Schema.Entry f : input.getSchema().getEntries()) {
            Object value = valueConverter.extractValue(input, f);
            Schema.Entry se = mainSchema.getEntry(f.getName());

            if (se == null)
                continue;

            // Same empty test as insert and update, but for upsert the resolver decides whether
            // the column is set, sent as a relationship or nulled.
            if (value != null && !"".equals(value.toString())) {
                relationResolver.handleNonNullField(so, se, value, upsertKeyColumn, valueConverter, moduleSchema);
            } else {
                relationResolver.handleNullField(se, upsertKeyColumn, nullValueFields);
            }
        }

        if (!configuration.isIgnoreNull()) {
            so.setFieldsToNull(nullValueFields.toArray(new String[0]));
        }

        return so;
    }
}
