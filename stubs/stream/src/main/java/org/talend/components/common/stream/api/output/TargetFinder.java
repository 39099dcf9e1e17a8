// Stand-in for the stream library's TargetFinder: opens the stream a writer writes to.
package org.talend.components.common.stream.api.output;

import java.io.IOException;
import java.io.OutputStream;

@FunctionalInterface
public interface TargetFinder {

    OutputStream find() throws IOException;
}
