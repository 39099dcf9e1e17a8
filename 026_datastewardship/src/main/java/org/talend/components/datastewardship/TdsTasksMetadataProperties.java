/*
 * Describes the task values written to a campaign, where every field defaults to a concrete "no"
 * value and a comments table occupies the last form row. The state list starts with only Custom.
 * setupRelatedProperties replaces it with the campaign's states plus Custom, picks the first
 * state, adjusts the arbitration choice and then calls afterTaskState. setupTaskAssignee rebuilds
 * the assignee list from the chosen state. Validation requires a non-empty custom state when state
 * is custom.
 */
package org.talend.components.datastewardship;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.datastewardship.common.TdsConstants;
import org.talend.components.datastewardship.common.TdsUtils;
import org.talend.daikon.properties.ValidationResult;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.presentation.Widget;
import org.talend.daikon.properties.property.StringProperty;
import org.talend.datastewardship.client.CampaignDetail;

public abstract class TdsTasksMetadataProperties extends TdsCampaignProperties {

    private static final long serialVersionUID = -2649108101694279305L;

    public StringProperty taskComment = new StringProperty("taskComment");

    /**
     * Rendered as a table widget on its own final row of the main form.
     */
    public TdsCommentsTable taskCommentsTable = new TdsCommentsTable("taskCommentsTable");

    public TdsTasksMetadataProperties(String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        // state
        taskState.setPossibleValues(new Object[] { "Custom" });
        taskState.setValue("Custom");

        // priority
        taskPriority.setPossibleNamedThingValues(TdsConstants.PRIORITY_LIST_FOR_OUTPUT);
        taskPriority.setValue("NO_PRIORITY");

        // assignee
        taskAssignee.setPossibleValues(TdsConstants.DEFAULT_ASSIGNEE_LIST_FOR_OUTPUT);
        taskAssignee.setValue("No Assignee");

        // arbitration
        arbitrationChoice.setPossibleNamedThingValues(TdsConstants.DEFAULT_CHOICE_LIST_FOR_OUTPUT);
        arbitrationChoice.setValue("NO_CHOICE");

        // Only the custom assignee and custom priority get this tag, and the custom state does
        // not.
        customAssignee.setTaggedValue("DYNAMIC_PROPERTY_VALUE", true);
        customPriority.setTaggedValue("DYNAMIC_PROPERTY_VALUE", true);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form mainForm = getForm(Form.MAIN);

        // -- state
        mainForm.addRow(Widget.widget(taskState).setWidgetType(Widget.ENUMERATION_WIDGET_TYPE));
        mainForm.addColumn(customState);
        // Visibility is set once here from the current value. Later changes rely on other code,
        // because unlike the search variant this class has no setupCustomFields.
        if (TdsUtils.isCustom(taskState.getValue())) {
            mainForm.getWidget(customState.getName()).setHidden(false);
        } else {
            mainForm.getWidget(customState.getName()).setHidden(true);
        }

        // assignee
        mainForm.addColumn(Widget.widget(taskAssignee).setWidgetType(Widget.ENUMERATION_WIDGET_TYPE));
        mainForm.addColumn(customAssignee);
        if (TdsUtils.isCustom(taskAssignee.getValue())) {
            mainForm.getWidget(customAssignee.getName()).setHidden(false);
        } else {
            mainForm.getWidget(customAssignee.getName()).setHidden(true);
        }

        // -- priority
        mainForm.addRow(Widget.widget(taskPriority).setWidgetType(Widget.ENUMERATION_WIDGET_TYPE));
        mainForm.addColumn(customPriority);
        if (TdsUtils.isCustom(taskPriority.getValue())) {
            mainForm.getWidget(customPriority.getName()).setHidden(false);
        } else {
            mainForm.getWidget(customPriority.getName()).setHidden(true);
        }

        // arbitration and tags
        mainForm.addColumn(Widget.widget(arbitrationChoice).setWidgetType(Widget.ENUMERATION_WIDGET_TYPE));
        mainForm.addColumn(taskTags);

        // comments
        mainForm.addRow(Widget.widget(taskCommentsTable).setWidgetType(Widget.TABLE_WIDGET_TYPE));
    }

    @Override
    protected void setupRelatedProperties(CampaignDetail campaign) throws Exception {
        // state
        List<String> states = campaign.getStates();
        // Custom is appended to the list that getStates returned, after the campaign's own states,
        // so index 0 in the next call is meant to be a real campaign state rather than Custom.
        states.add("Custom");
        taskState.setPossibleValues(states);
        taskState.setValue(campaign.getStates().get(0));
        // arbitration
        if (!campaign.isArbitration() && !campaign.isGrouping()) {
            // As on the search side, the choice is hidden unless the campaign arbitrates or
            // groups. Here the options are the output list and the default is NO_CHOICE.
            getForm(Form.MAIN).getWidget(arbitrationChoice.getName()).setHidden(true);
        } else {
            getForm(Form.MAIN).getWidget(arbitrationChoice.getName()).setHidden(false);
            arbitrationChoice.setPossibleNamedThingValues(TdsUtils.getArbitrationChoiceListForOutput(campaign.getChoices()));
            arbitrationChoice.setValue("NO_CHOICE");
        }

        // Called only after both the state list and the arbitration choice are in place.
        afterTaskState();
    }

    @Override
    protected void setupTaskAssignee() throws Exception {
        // There is no Any Assignee entry here. Participants are fetched for every non-custom
        // state, so a state with participants a and b yields [No Assignee, a, b, Custom], and the
        // selection resets to No Assignee.
        List<String> participants = new ArrayList<String>();
        participants.add("No Assignee");
        String state = taskState.getStringValue();
        if (!TdsUtils.isCustom(state)) {
            participants.addAll(fetchParticipants(state));
        }
        participants.add("Custom");
        taskAssignee.setPossibleValues(participants);
        taskAssignee.setValue(participants.get(0));

        afterTaskAssignee();
    }

    @Override
    public ValidationResult validateRequiredField() {
        ValidationResult result = super.validateRequiredField();
        if (result != ValidationResult.OK) {
            return result;
        }

        // isEmpty rejects both null and "", which is stricter than the search variant's null
        // check. Priority is not validated here.
        if (TdsUtils.isCustom(taskState.getStringValue()) && StringUtils.isEmpty(customState.getStringValue())) {
            return new ValidationResult(ValidationResult.Result.ERROR, getI18nMessage("error.missingRequiredFields"));
        }

        return ValidationResult.OK;
    }
}
