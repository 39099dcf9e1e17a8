// Stand-in for the stream library's CSV format configuration.
package org.talend.components.common.stream.format.csv;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

@Data
@Documentation("CSV options.")
public class CSVConfiguration implements ContentFormat {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Field separator.")
    private char fieldSeparator = ',';

    @Option
    @Documentation("First line holds the field names.")
    private boolean header = true;

    @Option
    @Documentation("Character set of the file.")
    private String encoding = "UTF-8";
}
