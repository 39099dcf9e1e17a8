// Stand-in for the maker's Sink: makes the write operation.
package org.talend.components.api.component.runtime;

public interface Sink extends SourceOrSink {

    WriteOperation<?> createWriteOperation();
}
