/*
 * Holds the content format of Box files as one option, CSV unless set to JSON or AVRO.
 */
package org.talend.components.box.dataset.format;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Documentation("Format of the files' content.")
public class FormatConfiguration implements Serializable {

    public enum Format {
        CSV,
        JSON,
        AVRO
    }

    @Option
    @Documentation("Content format.")
    private Format format = Format.CSV;
}
