// Stand-in for the component framework's OutputEmitter: only the members the connectors call.
package org.talend.sdk.component.api.processor;

/** Sends values to one output branch of a processor. */
public interface OutputEmitter<T> {

    void emit(T value);
}
