package org.talend.components.tableau.hyper;

/**
 * Marks where the Hyper executables are shipped: the jar or classes folder holding this class also holds the
 * linux/hyper, macos/hyper and windows/hyper folders (see HyperServiceDeployment).
 */
public final class ExecutableReference {

    /**
     * Private and empty, so the class cannot be instantiated from outside.
     */
    private ExecutableReference() {
    }
}
