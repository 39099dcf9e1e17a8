/*
 * Resolves upsert columns that are configured as lookup relationships, using a map built once from
 * the upsert relation table. A mapped column with a value becomes a child object on the
 * relationship field, carrying the related module type and the value under the external id field.
 * Unmapped columns are written directly, except Id, which is written only when it is the upsert
 * key. For empty values it adds to the caller's list the field that should be nulled.
 */
package org.talend.components.salesforce.output;

import com.sforce.soap.partner.sobject.SObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.components.salesforce.configuration.UpsertRelation4Output;
import org.talend.sdk.component.api.record.Schema;

public class UpsertRelationResolver {

    /**
     * Keyed by input column name, each inner map holding the four lookup settings under fixed
     * keys; a column listed twice keeps its last entry.
     */
    private final Map<String, Map<String, String>> referenceFieldsMap;

    public UpsertRelationResolver(OutputConfig configuration) {
        this.referenceFieldsMap = buildReferenceMap(configuration);
    }

    private Map<String, Map<String, String>> buildReferenceMap(OutputConfig configuration) {
        List<UpsertRelation4Output> tables = configuration.getUpsertRelationTable();
        // A null table yields an empty map, so every column is handled as unmapped.
        if (tables == null)
            return Collections.emptyMap();
        Map<String, Map<String, String>> map = new HashMap<>();
        for (UpsertRelation4Output cfg : tables) {
            Map<String, String> m = new HashMap<>();
            m.put("lookupFieldModuleName", cfg.getLookupFieldModuleName());
            m.put("lookupFieldName", cfg.getLookupFieldName());
            m.put("lookupRelationshipFieldName", cfg.getLookupRelationshipFieldName());
            m.put("lookupFieldExternalIdName", cfg.getLookupFieldExternalIdName());
            map.put(cfg.getColumnName(), m);
        }
        return map;
    }

    public void handleNonNullField(SObject so, Schema.Entry se, Object value, String upsertKeyColumn, ValueConverter converter,
            Schema moduleSchema) {
        Map<String, String> relation = referenceFieldsMap.get(se.getName());
        if (relation != null) {
            String relName = relation.get("lookupRelationshipFieldName");
            // The relationship field is set first and then filled through getChild with the
            // related module type and the value stored under the lookup's external id field name.
            so.setField(relName, null);
            so.getChild(relName).setField("type", relation.get("lookupFieldModuleName"));
            converter.addField(so.getChild(relName), se, relation.get("lookupFieldExternalIdName"), value);
        } else if (!"Id".equals(se.getName()) || se.getName().equals(upsertKeyColumn)) {
            Schema.Entry moduleEntry = moduleSchema.getEntry(se.getName());
            if (moduleEntry != null) {
                converter.addField(so, moduleEntry, se.getName(), value);
            } else {
                converter.addField(so, se, se.getName(), value);
            }
        }
    }

    public void handleNullField(Schema.Entry se, String upsertKeyColumn, List<String> nullValueFields) {
        Map<String, String> relation = referenceFieldsMap.get(se.getName());
        if (relation != null) {
            String lookupField = relation.get("lookupFieldName");
            // Nulling a mapped column clears its lookup field, not the relationship; a blank or
            // absent lookup field name adds nothing.
            if (lookupField != null && !lookupField.trim().isEmpty()) {
                nullValueFields.add(lookupField);
            }
        } else if (!"Id".equals(se.getName()) && !se.getName().equals(upsertKeyColumn)) {
            nullValueFields.add(se.getName());
        }
    }
}
