/*
 * Start, end, run count and recurrence of a scheduled action. According to their documentation,
 * endDateTime applies to range type END_ON and occurrences to END_AFTER, and the range type is
 * chosen in recurrenceForm.
 */
package org.talend.components.salesforce.marketing.output.soap;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayout({
        @GridLayout.Row({"startDateTime", "endDateTime"}),
        @GridLayout.Row({"occurrences"}),
        @GridLayout.Row({"recurrenceForm"})
})
@Documentation("When a scheduled action runs.")
public class ScheduleForm implements Serializable {

    private static final long serialVersionUID = 1L;

    // LocalDateTime holds no zone or offset, unlike the XMLGregorianCalendar that
    // ScheduleDefinition carries, which can hold one.
    @Option
    @Documentation("First run.")
    private LocalDateTime startDateTime;

    @Option
    @Documentation("End of the recurrence (range type END_ON).")
    private LocalDateTime endDateTime;

    // Boxed Integer, so the count stays null until it is entered.
    @Option
    @Documentation("Number of runs (range type END_AFTER).")
    private Integer occurrences;

    @Option
    @Documentation("Recurrence.")
    private RecurrenceForm recurrenceForm = new RecurrenceForm();
}
