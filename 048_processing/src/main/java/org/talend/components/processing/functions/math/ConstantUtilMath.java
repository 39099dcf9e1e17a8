/*
 * Shared decimal scale and rounding settings; the private constructor prevents instances.
 */
package org.talend.components.processing.functions.math;

import java.math.RoundingMode;

public final class ConstantUtilMath {

    public static final int SCALE_PRECISION = 15;

    public static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_EVEN;

    private ConstantUtilMath() {
    }

}
