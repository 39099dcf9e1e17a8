/*
 * Consumption filter values: every record, only consumed ones, or only unconsumed ones.
 */
package org.talend.components.stewardship.source;

public enum Consumption {

    ALL,
    CONSUMED,
    UNCONSUMED
}
