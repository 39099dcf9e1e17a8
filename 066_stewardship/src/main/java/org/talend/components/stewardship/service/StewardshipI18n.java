/*
 * Message catalogue for UI labels, log lines and exception messages across the stewardship
 * services and processor. The framework backs each method with a localized template and fills the
 * parameters into its text.
 */
package org.talend.components.stewardship.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface StewardshipI18n extends Serializable {

    String uiNoAssignee();

    String uiCustomAssignee();

    String fieldNotFound(final String fieldName);

    String requiredProperty(final String propertyName);

    String errorHappened(final int status, final String message);

    String sprintTypeResolution();

    String cantEvaluateAssignee(final String assignee);

    String responseStatusIsNotOK(final String code, final String body);

    String notExpectedResponse(final String response);

    String illegalTokenFormat(final int index, final char character);

    String deletedRecordsCount(final int count);

    String deletedRecordIds(final String ids);
}
