package org.talend.components.json.validator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ColumnValidation. Holds the result of the validation process for a specific
 * column of the incoming dataset.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ColumnValidation {

    private String columnName;

    private String schemaURI;

    /**
     * A null array means the column is skipped in output and not counted as invalid.
     */
    private Violation[] violations;

}
