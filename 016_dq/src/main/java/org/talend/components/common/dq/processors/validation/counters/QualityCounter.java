/*
 * Counts values by a three-state quality code (1 valid, 0 empty, -1 invalid). Two counters merge
 * by summing each count into a new instance. Counts round-trip through a map keyed by the string
 * forms of the codes.
 */
package org.talend.components.common.dq.processors.validation.counters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class QualityCounter implements Serializable {

    public static final int VALID_QUALITY_VALUE = 1;
    public static final int EMPTY_QUALITY_VALUE = 0;
    public static final int INVALID_QUALITY_VALUE = -1;
    /**
     * asMap and fromMap use the decimal strings of the codes as keys, so a count map looks like
     * {"1": 3, "0": 1, "-1": 2, "total": 6}.
     */
    private static final String VALID_QUALITY_VALUE_STR = Integer.toString(VALID_QUALITY_VALUE);
    private static final String EMPTY_QUALITY_VALUE_STR = Integer.toString(EMPTY_QUALITY_VALUE);
    private static final String INVALID_QUALITY_VALUE_STR = Integer.toString(INVALID_QUALITY_VALUE);
    private static final String TOTAL_PROP_NAME = "total";

    private int nbValid = 0;
    private int nbEmpty = 0;
    private int nbInvalid = 0;

    /**
     * Any other code, such as the -2 used by rule counters, throws IllegalArgumentException and
     * leaves the counts unchanged.
     */
    public void update(int quality) {
        switch (quality) {
        case INVALID_QUALITY_VALUE:
            nbInvalid++;
            break;
        case EMPTY_QUALITY_VALUE:
            nbEmpty++;
            break;
        case VALID_QUALITY_VALUE:
            nbValid++;
            break;
        default:
            throw new IllegalArgumentException("Unexpected quality value: " + quality);
        }
    }

    public static QualityCounter merge(QualityCounter c1, QualityCounter c2) {
        // The arguments follow the Lombok all-args constructor's field order (valid, empty,
        // invalid). Reordering the fields would silently swap counts here and in fromMap.
        return new QualityCounter(c1.nbValid + c2.nbValid, c1.nbEmpty + c2.nbEmpty, c1.nbInvalid + c2.nbInvalid);
    }

    public static QualityCounter merge(Iterable<QualityCounter> counters) {
        // An empty iterable gives a counter with all counts at zero.
        return StreamSupport.stream(counters.spliterator(), false).reduce(new QualityCounter(), QualityCounter::merge);
    }

    public Map<String, Integer> asMap() {
        Map<String, Integer> res = new HashMap<>(4);
        res.put(VALID_QUALITY_VALUE_STR, this.nbValid);
        res.put(EMPTY_QUALITY_VALUE_STR, this.nbEmpty);
        res.put(INVALID_QUALITY_VALUE_STR, this.nbInvalid);
        // total is computed on export and never stored, so fromMap ignores it.
        res.put(TOTAL_PROP_NAME, this.nbValid + this.nbEmpty + this.nbInvalid);

        return res;
    }

    /**
     * All three code keys must be present. A missing key yields null, which fails when unboxed
     * into the int constructor parameters.
     */
    public static QualityCounter fromMap(Map<String, Integer> propsMap) {
        return new QualityCounter(
                propsMap.get(VALID_QUALITY_VALUE_STR),
                propsMap.get(EMPTY_QUALITY_VALUE_STR),
                propsMap.get(INVALID_QUALITY_VALUE_STR));
    }
}
