// Stand-in for the maker's Writer: open, write each row, close with a result.
package org.talend.components.api.component.runtime;

import java.io.IOException;

public interface Writer<T> {

    void open(String uId) throws IOException;

    void write(Object object) throws IOException;

    T close() throws IOException;

    WriteOperation<T> getWriteOperation();
}
