/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.SeverityLevel;

/** What the last evaluation reported (warnings such as unknown paths). */
public class MqlExecutionStatus {

    private final List<String> entries = new ArrayList<>();

    private SeverityLevel highest = SeverityLevel.OK;

    public void add(final SeverityLevel level, final String message) {
        entries.add(level + ": " + message);
        if (level.compareTo(highest) > 0) {
            highest = level;
        }
    }

    public void clear() {
        entries.clear();
        highest = SeverityLevel.OK;
    }

    public SeverityLevel getHighestSeverityLevel() {
        return highest;
    }

    @Override
    public String toString() {
        return entries.isEmpty() ? "OK" : String.join("\n", entries);
    }
}
