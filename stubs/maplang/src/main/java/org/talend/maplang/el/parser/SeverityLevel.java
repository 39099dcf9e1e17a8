/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.el.parser;

/** Severity of an execution status entry, lowest first. */
public enum SeverityLevel {
    OK,
    INFO,
    WARN,
    ERROR;

    public boolean isOK() {
        return this == OK;
    }
}
