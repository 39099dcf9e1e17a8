/*
 * Checks one value against the data-quality type expected for its column. It returns the -1/0/1
 * scale that RecordQualityInfo accepts as native quality. Cheap schema comparisons are tried
 * before parsing the value's string form, and the same date pattern list is handed to every date
 * check made through one instance.
 */
package org.talend.components.common.dq.processors.validation;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.dataquality.statistics.datetime.SystemDateTimePatternManager;
import org.talend.dataquality.statistics.type.DataTypeEnum;
import org.talend.dataquality.statistics.type.SortedList;
import org.talend.dataquality.statistics.type.TypeInferenceUtils;

public class NativeQualityHelper {

    private final SortedList<Pair<Pattern, DateTimeFormatter>> datePatterns = new SortedList<>();

    private static final List<Schema.Type> INTEGER_AVRO_TYPES = Arrays.asList(Schema.Type.INT, Schema.Type.LONG);

    /**
     * Analyze given value using the given type.
     *
     * @param value the given value.
     * @param schema the Avro type of the given value.
     * @param dqType the DQ type of the given value.
     * @return -1 if invalid, 0 if blank, 1 if valid.
     */
    public int validate(Object value, Schema schema, DataTypeEnum dqType) {
        // Blank comes first: a null value or an empty string is 0 whatever the types are. With no
        // expected type, any non-blank value counts as valid.
        if (value == null) {
            return 0;
        }
        String strValue = value.toString();
        if (TypeInferenceUtils.isNullOrEmpty(strValue)) {
            return 0;
        }

        if (dqType == null) {
            return 1;
        }

        // Checks run in order: exact schema-to-type match, then DATE or TIME by logical type or by
        // parsing the text, then a generic string check. The first success returns 1, and only a
        // value failing all of them gets -1.
        if (isAvroTypeMatchesDqType(schema, dqType)) {
            return 1;
        }

        if (DataTypeEnum.DATE == dqType
                && (org.talend.components.common.dq.util.AvroUtil.isLogicalDate(schema)
                        || SystemDateTimePatternManager.isDate(strValue, datePatterns))) {
            return 1;
        }

        if (DataTypeEnum.TIME == dqType
                && (org.talend.components.common.dq.util.AvroUtil.isLogicalTime(schema)
                        || SystemDateTimePatternManager.isTime(strValue))) {
            return 1;
        }

        if (TypeInferenceUtils.isValid(dqType, strValue)) {
            return 1;
        }

        return -1;
    }

    /**
     * INT and LONG columns also satisfy DOUBLE, so a long column expected as DOUBLE is valid
     * without parsing the value.
     */
    private static boolean isAvroTypeMatchesDqType(Schema schema, DataTypeEnum dqType) {
        return org.talend.components.common.dq.util.AvroUtil.avroTypeToDqDataType(schema) == dqType
                || INTEGER_AVRO_TYPES.contains(schema.getType()) && dqType == DataTypeEnum.DOUBLE;
    }
}
