/*
 * Holds the one reading option, asDual, which is false by default. When it is true, schema
 * discovery in the tests reports each numeric field as a record of number and text.
 */
package org.talend.components.qvd.input;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@Documentation("QVD reading options.")
public class QVDReaderConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Read numbers with their text (dual values).")
    private boolean asDual;
}
