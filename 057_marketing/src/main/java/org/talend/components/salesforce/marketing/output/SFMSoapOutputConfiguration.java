/*
 * Holds the output component's settings as a serializable tree of options. The dataset gives the
 * object type and operationType picks the operation, while action and scheduleForm are shown only
 * for the operations named in their ActiveIf conditions. The suggestion lists for operation,
 * action and element path come from UISoapActionService actions, identified by the imported
 * constants, with the listed option paths passed as parameters. soapElements ties input columns to
 * element paths inside the object.
 */
package org.talend.components.salesforce.marketing.output;

import static org.talend.components.salesforce.marketing.service.soap.UISoapActionService.GET_ACTION;
import static org.talend.components.salesforce.marketing.service.soap.UISoapActionService.GET_OBJECT_ELEMENTS;
import static org.talend.components.salesforce.marketing.service.soap.UISoapActionService.GET_OPERATION_TYPE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.salesforce.marketing.common.OperationType;
import org.talend.components.salesforce.marketing.dataset.SFMSoapDataset;
import org.talend.components.salesforce.marketing.output.soap.ScheduleForm;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The output's settings: the object type (dataset), the operation, the action of a PERFORM or SCHEDULE, the schedule
 * of a SCHEDULE, and which column fills which element of the object (none: each column fills the element of its
 * name).
 */
@Getter
@Setter
@Accessors(chain = true)
@GridLayout({
        @GridLayout.Row({"dataset"}),
        @GridLayout.Row({"operationType"}),
        @GridLayout.Row({"action"}),
        @GridLayout.Row({"scheduleForm"}),
        @GridLayout.Row({"soapElements"})
})
@Documentation("Salesforce marketing SOAP output.")
public class SFMSoapOutputConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Salesforce marketing soap dataset.")
    private SFMSoapDataset dataset;

    // Defaults to CREATE, which is not among the ActiveIf values of action and scheduleForm. A new
    // configuration therefore starts with both of them hidden.
    @Option
    @Suggestable(GET_OPERATION_TYPE)
    @Documentation("Operation.")
    private OperationType operationType = OperationType.CREATE;

    // The suggestions receive both the operation and the dataset's object type, so the offered
    // actions depend on the pair.
    @Option
    @ActiveIf(target = "operationType", value = {"PERFORM", "SCHEDULE"})
    @Suggestable(value = GET_ACTION, parameters = {"operationType", "dataset/objectType"})
    @Documentation("Action of a perform or schedule.")
    private String action;

    // Starts as an empty form rather than null, so its nested options can be bound even while the
    // form is inactive.
    @Option
    @ActiveIf(target = "operationType", value = "SCHEDULE")
    @Documentation("Schedule.")
    private ScheduleForm scheduleForm = new ScheduleForm();

    @Option
    @Documentation("Columns and the object elements they fill.")
    private List<SoapElement> soapElements = new ArrayList<>();

    @Getter
    @Setter
    @Accessors(chain = true)
    @GridLayout({@GridLayout.Row({"column", "element"})})
    public static class SoapElement implements Serializable {

        private static final long serialVersionUID = 1L;

        @Option
        @Documentation("Column of the incoming record.")
        private String column;

        // The suggestion parameters are relative paths. "../../" climbs from this row of the list
        // up to the configuration, which reaches the dataset's object type and the whole mapping
        // list.
        @Option
        @Suggestable(value = GET_OBJECT_ELEMENTS, parameters = {"../../dataset/objectType", "../../soapElements"})
        @Documentation("Element path in the object, e.g. /attributes[0]/name.")
        private String element;
    }
}
