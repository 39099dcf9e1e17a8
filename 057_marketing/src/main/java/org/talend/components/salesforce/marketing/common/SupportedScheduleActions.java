/*
 * Maps each object name to its list of schedule actions, read once at class load from a CSV
 * resource, and returns that list or an empty one.
 */
package org.talend.components.salesforce.marketing.common;

import static lombok.AccessLevel.PRIVATE;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVRecord;
import org.talend.components.salesforce.marketing.util.BaseReadCsv;

@Slf4j
@NoArgsConstructor(access = PRIVATE)
public class SupportedScheduleActions {

    private static final String RESOURCE_NAME = "soap/scheduleActions.csv";
    private static final Map<String, List<String>> SUPPORTED_SCHEDULE_ACTIONS = new HashMap<>();

    static {
        BaseReadCsv.readCsvFile(RESOURCE_NAME, records -> {
            for (CSVRecord rec : records) {
                // The second column holds comma-separated actions, so "a,b" gives [a, b]; a later
                // row for the same object overwrites the earlier one.
                SUPPORTED_SCHEDULE_ACTIONS.put(rec.get(0), Arrays.asList(rec.get(1).split(",")));
            }
        });
    }

    /**
     * Objects with no row in the file get an empty immutable list.
     */
    public static List<String> getScheduleActions(final String object) {
        return SUPPORTED_SCHEDULE_ACTIONS.getOrDefault(
                object,
                Collections.emptyList()
        );
    }
}
