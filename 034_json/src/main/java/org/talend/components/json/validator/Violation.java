/*
 * Holds one JSON validation problem as six plain string fields, built either from a parse failure
 * message or from a networknt ValidationMessage; Lombok generates accessors, equality, toString
 * and the all-args and no-args constructors.
 */
package org.talend.components.json.validator;

import com.networknt.schema.ValidationMessage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Violation {
    private String errorType;
    private String errorCode;
    private String errorMessage;
    private String schemaLocation;
    private String elementValue;
    private String elementLocation;

    /**
     * A parse failure carries only a message, so the other fields are set to empty strings rather
     * than left null.
     */
    public Violation(String errorMessage) {
        this.errorType = "JSON file format exception";
        this.errorCode = "";
        this.errorMessage = "Fail to parse: " + errorMessage;
        this.schemaLocation = "";
        this.elementValue = "";
        this.elementLocation = "";
    }

    public Violation(ValidationMessage validationMessage) {
        this.errorType = validationMessage.getType();
        this.errorCode = validationMessage.getCode();
        this.errorMessage = validationMessage.getMessage();
        this.schemaLocation = validationMessage.getSchemaLocation().toString();
        // The offending node is stored as its text form, not as a node.
        this.elementValue = validationMessage.getInstanceNode().asText();
        this.elementLocation = validationMessage.getInstanceLocation().toString();
    }
}
