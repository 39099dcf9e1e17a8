/*
 * Declares localized messages for date column parse failures, invalid patterns, time zones and
 * column types; it extends Serializable so that objects holding it can be serialized.
 */
package org.talend.components.standardizedate.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

/**
 * The component framework supplies the implementation of this annotated interface, so no class
 * here implements it.
 */
@Internationalized
public interface I18n extends Serializable {

    String columnParseFailure(String column, String value);

    String columnFieldValueOutOfRange(String column, String value, String detail);

    String columnInvalidCalendarDate(String column, String value, String detail);

    String invalidAdditionalPattern(String pattern);

    String invalidOutputTimeZone(String zoneId);

    String invalidDateColumnPattern(String column, String pattern);

    String unsupportedColumnType(String column, String type);
}
