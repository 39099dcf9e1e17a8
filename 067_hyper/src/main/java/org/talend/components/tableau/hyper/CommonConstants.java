/*
 * Shared string constants: the default Hyper schema and table name, both "Extract", and the JSON
 * media type.
 */
package org.talend.components.tableau.hyper;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CommonConstants {

    public static final String DEFAULT_SCHEMA_NAME = "Extract";

    public static final String DEFAULT_TABLE_NAME = "Extract";

    public static final String CONTENT_TYPE_JSON = "application/json";
}
