// Stand-in for the component framework's ValidationResult: only the members the connectors call.
package org.talend.sdk.component.api.service.asyncvalidation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Result of a validation action. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationResult {

    public enum Status {
        OK,
        KO
    }

    private Status status;

    private String comment;
}
