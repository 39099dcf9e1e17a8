// Stand-in for the stream library's QVD writer format configuration.
package org.talend.components.common.stream.format.qvd;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

@Data
@Documentation("QVD writer options.")
public class QVDWriterConfiguration implements ContentFormat {

    private static final long serialVersionUID = 1L;

    public enum QVDWriteMode {
        MEMORY,
        MIXED_MEMORY_DB
    }

    @Option
    @Documentation("Where the rows are held until the file is written.")
    private QVDWriteMode mode = QVDWriteMode.MEMORY;

    @Option
    @Documentation("Table name stored in the QVD header.")
    private String tableName = "";
}
