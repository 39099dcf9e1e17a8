package org.talend.components.snowflake.ee;

/** How command options are given: the default text, a table of option/value rows, or a text typed by hand. */
public enum CommandConfigurationMode {
    DEFAULT,
    TABLE,
    MANUAL
}
