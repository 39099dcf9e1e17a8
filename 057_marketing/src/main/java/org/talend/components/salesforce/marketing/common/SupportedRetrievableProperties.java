/*
 * Holds two lookup tables loaded once at class load from CSV resources. The first gives each
 * object type its retrievable properties as name/type pairs, and the second maps column names to
 * corrected type values. Both loops start at row 1, so the first row of each file is skipped as a
 * header. getRetrievableProperties reads the first table, and getCorrectedValue reads the second,
 * falling back to the caller's default.
 */
package org.talend.components.salesforce.marketing.common;

import static lombok.AccessLevel.PRIVATE;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.salesforce.marketing.util.BaseReadCsv;

@Slf4j
@NoArgsConstructor(access = PRIVATE)
public class SupportedRetrievableProperties {

    private static final String RESOURCE_NAME = "soap/retrievableProperties.csv";
    private static final String RESOURCE_INPLACE_NAME = "soap/inplaceTypeCorrections.csv";
    /**
     * The key is the object type; each Pair holds a property name (left) and its type (right), in
     * file order.
     */
    private static final Map<String, List<Pair<String, String>>> SUPPORTED_RETRIEVABLE_PROPERTIES = new HashMap<>();
    private static final Map<String, String> INPLACE_TYPE_CORRECTION = new HashMap<>();

    static {
        BaseReadCsv.readCsvFile(RESOURCE_NAME, records -> {
            for (int i = 1; i < records.size(); i++) {
                final CSVRecord rec = records.get(i);
                // properties are "name:type" pairs separated by commas
                final String lineWithProperties = rec.get(1);
                // For example, "Id:String,Name:String" gives [(Id,String),(Name,String)]; an entry
                // without a colon throws ArrayIndexOutOfBoundsException at it[1], and an entry
                // with extra colons keeps only its first two parts.
                SUPPORTED_RETRIEVABLE_PROPERTIES.put(
                        rec.get(0),
                        Stream.of(lineWithProperties.split(","))
                          .map(it->it.split(":"))
                          .map(it->Pair.of(it[0], it[1]))
                          .collect(Collectors.toList())
                );
            }
        });

        BaseReadCsv.readCsvFile(RESOURCE_INPLACE_NAME, records -> {
            for (int i = 1; i < records.size(); i++) {
                final CSVRecord rec = records.get(i);
                // The first column is the column name and the second is the type value that
                // replaces the caller's default.
                INPLACE_TYPE_CORRECTION.put(rec.get(0), rec.get(1));
            }
        });
    }

    public static List<Pair<String, String>> getRetrievableProperties(final String objectType) {
        return SUPPORTED_RETRIEVABLE_PROPERTIES.getOrDefault(
                objectType,
                Collections.emptyList()
         );
    }

    /**
     * A column listed in the corrections file returns its replacement; any other column returns
     * defaultValue unchanged.
     */
    public static String getCorrectedValue(final String columnName, final String defaultValue) {
        return INPLACE_TYPE_CORRECTION.getOrDefault(
                columnName,
                defaultValue
        );
    }
}
