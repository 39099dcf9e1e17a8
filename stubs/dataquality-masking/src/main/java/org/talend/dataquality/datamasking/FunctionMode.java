// Stand-in for the maker's data-masking enum FunctionMode: RANDOM draws from one seeded generator,
// CONSISTENT masks equal values the same way (generator seeded by seed and value).
package org.talend.dataquality.datamasking;

public enum FunctionMode {
    RANDOM,
    CONSISTENT
}
