// Stand-in for the stream library's Avro format configuration (no reader or writer in this stand-in).
package org.talend.components.common.stream.format.avro;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Avro options.")
public class AvroConfiguration implements ContentFormat {

    private static final long serialVersionUID = 1L;
}
