/*
 * Seven day-of-week checkboxes laid out in one grid row, starting on Sunday. Each is a primitive
 * boolean, so a day never touched reads as false, not null.
 */
package org.talend.components.salesforce.marketing.output.soap;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Setters are chained and return this, so several days can be set in one expression. For example,
 * new DayOfWeekPicker().setMonday(true).setFriday(true) leaves the other five days false.
 */
@Getter
@Setter
@Accessors(chain = true)
@GridLayout({@GridLayout.Row({"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"})})
@Documentation("Days of the week.")
public class DayOfWeekPicker implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Sunday.")
    private boolean sunday;

    @Option
    @Documentation("Monday.")
    private boolean monday;

    @Option
    @Documentation("Tuesday.")
    private boolean tuesday;

    @Option
    @Documentation("Wednesday.")
    private boolean wednesday;

    @Option
    @Documentation("Thursday.")
    private boolean thursday;

    @Option
    @Documentation("Friday.")
    private boolean friday;

    @Option
    @Documentation("Saturday.")
    private boolean saturday;
}
