/*
 * Serializable holder of two delimiter options; Lombok @Data generates its accessors, so the
 * uppercase names surface as getFIELD_TERMINATOR and getSTRING_DELIMITER.
 */
package org.talend.components.jdbc.ee.sqldwh.config;

import java.io.Serializable;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

@Data
public class FileFormat implements Serializable {

    @Option
    @Documentation("FIELD TERMINATOR.")
    private String FIELD_TERMINATOR=",";

    @Option
    @Documentation("STRING DELIMITER.")
    private String STRING_DELIMITER="";

}
