// Stand-in for the stream library's JSON format configuration.
package org.talend.components.common.stream.format.json;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

@Data
@Documentation("JSON options.")
public class JsonConfiguration implements ContentFormat {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("JSON pointer to the records: an array (one record per item) or an object (one record).")
    private String jsonPointer = "/";

    @Option
    @Documentation("Read every number as a double.")
    private boolean forceDouble = true;
}
