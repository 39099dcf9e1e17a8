/*
 * Serializable option pair for text clustering: the value to replace and its replacement. Lombok
 * adds accessors, equality, an empty constructor for option binding and an all-fields constructor.
 */
package org.talend.components.processing.functions.stringsadvanced.textclustering;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * A replacement of text clustering: a value and what replaces it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Param implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("The value to replace.")
    private String original;

    @Option
    @Documentation("The replacement.")
    private String replacement;
}
