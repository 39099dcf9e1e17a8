/*
 * Base Beam DoFn that loads a dictionary snapshot in its @Setup method and then calls the subclass
 * hook setupDoFn. On @Teardown it calls clearDoFn first, then releases the handler and drops the
 * snapshot, so subclasses can use dictionarySnapshot only between these two lifecycle calls.
 */
package org.talend.components.common.dq.beam;

import org.apache.beam.sdk.transforms.DoFn;
import org.talend.components.common.dq.provider.DictionaryHandler;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

/**
 * Base class for DoFn that require quality recognition features
 *
 * It deals with initializing the quality API
 */
public abstract class DoFnWithQuality<InputT, OutputT> extends DoFn<InputT, OutputT> {

    private transient DictionaryHandler dictionaryHandler;

    protected transient DictionarySnapshot dictionarySnapshot;

    protected void setupDoFn() {
    }

    protected void clearDoFn() {
    }

    @Setup
    public void setup() {
        if (dictionaryHandler == null) {
            dictionaryHandler = new DictionaryHandler();
       }
       dictionarySnapshot = dictionaryHandler.getDictionary(getClass().getClassLoader());
       // The hook runs after the snapshot is set, so subclass setup can already read it.
       setupDoFn();
    }

    @Teardown
    public void clear() {
        clearDoFn();
        if (dictionaryHandler != null) {
            dictionaryHandler.destroy();
        }
        dictionarySnapshot = null;
    }
}
