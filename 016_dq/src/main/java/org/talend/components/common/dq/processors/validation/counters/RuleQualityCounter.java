/*
 * Tallies four rule outcomes: valid (1), invalid (-1), NA (0) and NE (-2). It merges and
 * round-trips through maps the same way QualityCounter does. Its map keys are the names "valid",
 * "invalid", "NA" and "NE", and it adds no total.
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
public class RuleQualityCounter implements Serializable {

    public static final int VALID = 1;
    public static final int INVALID = -1;
    public static final int NA = 0;
    /**
     * QualityCounter.update rejects -2, so rule outcomes cannot be passed to that counter
     * unchanged.
     */
    public static final int NE = -2;
    public static final String VALID_STR = "valid";
    public static final String INVALID_STR = "invalid";
    public static final String NA_STR = "NA";
    public static final String NE_STR = "NE";

    private int nbValid = 0;
    private int nbInvalid = 0;
    private int nbNA = 0;
    private int nbNE = 0;

    /**
     * Any other code throws IllegalArgumentException without changing the counts.
     */
    public void update(int quality) {
        switch (quality) {
        case INVALID: nbInvalid++; break;
        case NA: nbNA++; break;
        case NE: nbNE++; break;
        case VALID: nbValid++; break;
        default: throw new IllegalArgumentException("Unexpected rule quality value: " + quality);
        }
    }

    public static RuleQualityCounter merge(RuleQualityCounter c1, RuleQualityCounter c2) {
        // The argument order must match the field order (valid, invalid, NA, NE), because the
        // Lombok constructor takes the fields in that order. Reordering the fields would silently
        // swap counts here and in fromMap.
        return new RuleQualityCounter(
                c1.nbValid + c2.nbValid,
                c1.nbInvalid + c2.nbInvalid,
                c1.nbNA + c2.nbNA,
                c1.nbNE + c2.nbNE);
    }

    public static RuleQualityCounter merge(Iterable<RuleQualityCounter> counters) {
        // An empty iterable gives a counter with all counts at zero.
        return StreamSupport.stream(counters.spliterator(), false).reduce(new RuleQualityCounter(), RuleQualityCounter::merge);
    }

    public Map<String, Integer> asMap() {
        Map<String, Integer> res = new HashMap<>(4);
        res.put(VALID_STR, this.nbValid);
        res.put(INVALID_STR, this.nbInvalid);
        res.put(NA_STR, this.nbNA);
        res.put(NE_STR, this.nbNE);

        return res;
    }

    public static RuleQualityCounter fromMap(Map<String, Integer> propsMap) {
        // All four name keys must be present. A missing key yields null, which fails when unboxed
        // into the int constructor parameters. No total key is read.
        return new RuleQualityCounter(
                propsMap.get(VALID_STR),
                propsMap.get(INVALID_STR),
                propsMap.get(NA_STR),
                propsMap.get(NE_STR));
    }

}
