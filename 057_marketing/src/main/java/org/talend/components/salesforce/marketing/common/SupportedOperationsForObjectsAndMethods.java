/*
 * Loads a CSV table of which object types allow which operations into a map keyed by
 * OperationType, once at class load, and answers lookups from it. The header row names operations
 * in the columns after the first. Each later row names an object and marks a supported operation
 * with any non-empty cell. Header names that OperationType.resolve does not recognise become null,
 * and their columns are ignored.
 */
package org.talend.components.salesforce.marketing.common;

import static lombok.AccessLevel.PRIVATE;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.talend.components.salesforce.marketing.util.BaseReadCsv;

@Slf4j
@NoArgsConstructor(access = PRIVATE)
public class SupportedOperationsForObjectsAndMethods {

    private static final String RESOURCE_NAME = "soap/supportedOperationsForObjectsAndMethods.csv";
    /**
     * Each value is a LinkedHashSet, so object names keep CSV row order and a repeated row adds no
     * duplicate; an operation gets an entry only if at least one cell marks it.
     */
    private static final Map<OperationType, Set<String>> SUPPORTED_OBJECTS = new EnumMap<>(OperationType.class);

    static {
        BaseReadCsv.readCsvFile(RESOURCE_NAME, records -> {

            // header row: first column is the object name, the rest are operation names
            final OperationType[] types = records.get(0).stream()
                    .skip(1)
                    .map(OperationType::resolve)
                    .toArray(OperationType[]::new);

            for (int j = 1; j < records.size(); j++) {
                final CSVRecord csvRecord = records.get(j);
                final String objectName = csvRecord.get(0);
                for (int i = 0; i < types.length; i++) {
                    // Cell i+1 belongs to types[i]; for example, header "Object,Create,Retrieve"
                    // and row "Email,x," add Email under CREATE only.
                    if (types[i] != null && !StringUtils.isEmpty(csvRecord.get(i + 1))) {
                        SUPPORTED_OBJECTS
                                .computeIfAbsent(types[i], k -> new LinkedHashSet<>())
                                .add(objectName);
                    }
                }
            }
        });
    }

    /**
     * An operation with no marked objects gets an empty immutable set; otherwise the stored set
     * itself is returned.
     */
    public static Set<String> getObjectTypes(final OperationType operationType) {
        return SUPPORTED_OBJECTS.getOrDefault(
                operationType,
                Collections.emptySet()
        );
    }
}
