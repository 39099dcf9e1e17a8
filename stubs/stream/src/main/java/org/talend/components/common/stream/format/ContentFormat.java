// Stand-in for the stream library's ContentFormat: the marker of a format configuration.
package org.talend.components.common.stream.format;

import java.io.Serializable;

public interface ContentFormat extends Serializable {
}
