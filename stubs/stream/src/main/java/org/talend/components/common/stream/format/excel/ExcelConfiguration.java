// Stand-in for the stream library's Excel format configuration (no reader or writer in this stand-in).
package org.talend.components.common.stream.format.excel;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Excel options.")
public class ExcelConfiguration implements ContentFormat {

    private static final long serialVersionUID = 1L;
}
