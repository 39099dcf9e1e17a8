/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.monitor;

/** A progress monitor that reports nowhere and is never cancelled. */
public class NullProgressMonitor {

    public boolean isCanceled() {
        return false;
    }
}
