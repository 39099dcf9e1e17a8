/*
 * Static helper that treats a null collection the same as an empty one.
 */
package org.talend.components.kudu.util;

import java.util.Collection;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AuxiliaryUtil {

    public static boolean isEmpty(Collection<?> collection) {
        // The null test short-circuits, so isEmpty is never invoked on null.
        return collection == null || collection.isEmpty();
    }
}
