/*
 * Pairs one chosen queue attribute with its value as free text, e.g. VISIBILITYTIMEOUT with "60";
 * Lombok supplies accessors plus empty and all-field constructors.
 */
package org.talend.components.sqs.standalone;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("AWS Queue Attributes Configuration parameters.")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueueAttributesConfiguration implements Serializable {
    @Option
    @Documentation("AWS Queue Attributes Configuration Parameter.")
    private QueueAttributeName queueAttributeName;

    /**
     * Kept as a string whatever the attribute's type.
     */
    @Option
    @Documentation("Value of the Configuration Parameter.")
    private String value;
}
