/*
 * Describes the search filters for reading campaign tasks, where every filter defaults to matching
 * anything and a text query sits on its own row. Each override calls the parent first and then
 * replaces values or adds widgets. Once a campaign is known, setupRelatedProperties shows or hides
 * the arbitration choice. setupTaskAssignee rebuilds the assignee list from the selected state.
 * setupCustomFields shows each free-value field only while its enumeration is set to custom, and
 * validateRequiredField rejects a custom state or priority that has no value.
 */
package org.talend.components.datastewardship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.datastewardship.common.TdsConstants;
import org.talend.components.datastewardship.common.TdsUtils;
import org.talend.daikon.properties.ValidationResult;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.presentation.Widget;
import org.talend.daikon.properties.property.StringProperty;
import org.talend.datastewardship.client.CampaignDetail;

public abstract class TdsSearchCriteriaProperties extends TdsCampaignProperties {

    private static final long serialVersionUID = -8249310430901553354L;

    private static final Logger LOG = LoggerFactory.getLogger(TdsSearchCriteriaProperties.class);

    /**
     * Placed alone on the third form row, after the filter rows.
     */
    public StringProperty searchQuery = new StringProperty("searchQuery");

    public TdsSearchCriteriaProperties(String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        // The parent runs first so that these possible values and defaults replace whatever it
        // assigned to the shared properties.
        super.setupProperties();
        // state
        taskState.setPossibleValues(Arrays.asList("Any State", "Custom"));
        taskState.setValue("Any State");
        // assignee
        taskAssignee.setPossibleValues(TdsConstants.DEFAULT_ASSIGNEE_LIST_FOR_INPUT);
        taskAssignee.setValue("Any Assignee");
        // priority
        taskPriority.setPossibleNamedThingValues(TdsConstants.PRIORITY_LIST_FOR_INPUT);
        taskPriority.setValue("ANY_PRIORITY");
        // arbitration
        arbitrationChoice.setPossibleNamedThingValues(TdsConstants.DEFAULT_CHOICE_LIST_FOR_INPUT);
        arbitrationChoice.setValue("ANY_CHOICE");
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // addRow starts a new row and addColumn appends to the current one, giving state, custom
        // state, assignee and custom assignee on the first row, then priority, custom priority,
        // arbitration choice and tags on the second.
        Form mainForm = getForm(Form.MAIN);

        mainForm.addRow(Widget.widget(taskState).setWidgetType(Widget.ENUMERATION_WIDGET_TYPE));
        mainForm.addColumn(customState);
        mainForm.addColumn(Widget.widget(taskAssignee).setWidgetType(Widget.ENUMERATION_WIDGET_TYPE));
        mainForm.addColumn(customAssignee);
        mainForm.addRow(Widget.widget(taskPriority).setWidgetType(Widget.ENUMERATION_WIDGET_TYPE));
        mainForm.addColumn(customPriority);
        mainForm.addColumn(Widget.widget(arbitrationChoice).setWidgetType(Widget.ENUMERATION_WIDGET_TYPE));
        mainForm.addColumn(taskTags);

        mainForm.addRow(searchQuery);

        // Must run after the widgets are added, because it looks each one up by property name on
        // the main form.
        setupCustomFields();
    }

    @Override
    protected void setupRelatedProperties(CampaignDetail campaign) throws Exception {
        // choice
        if (!campaign.isArbitration() && !campaign.isGrouping()) {
            // A campaign that neither arbitrates nor groups gets no choice filter, so its options
            // are left unchanged.
            getForm(Form.MAIN).getWidget(arbitrationChoice.getName()).setHidden(true);
        } else {
            getForm(Form.MAIN).getWidget(arbitrationChoice.getName()).setHidden(false);
            // The options come from the campaign's own choices, and the selection goes back to
            // matching any choice.
            arbitrationChoice.setPossibleNamedThingValues(TdsUtils.getArbitrationChoiceListForInput(campaign.getChoices()));
            arbitrationChoice.setValue("ANY_CHOICE");
        }
    }

    @Override
    protected void setupTaskAssignee() throws Exception {
        // The order is Any Assignee, No Assignee, then the participants of a concrete state, then
        // Custom last. For example, a state whose participants are a and b yields [Any Assignee,
        // No Assignee, a, b, Custom].
        List<String> participants = new ArrayList<String>();
        participants.add("Any Assignee");
        participants.add("No Assignee");
        String state = taskState.getStringValue();
        if (!TdsUtils.isCustom(state) && !"Any State".equals(state)) {
            participants.addAll(fetchParticipants(state));
        }
        participants.add("Custom");
        taskAssignee.setPossibleValues(participants);
        // The selection resets to the first entry, Any Assignee, each time the list is rebuilt.
        taskAssignee.setValue(participants.get(0));

        afterTaskAssignee();
    }

    @Override
    public ValidationResult validateRequiredField() {
        // A parent failure is returned unchanged, and only one error is ever reported.
        ValidationResult result = super.validateRequiredField();
        if (result != ValidationResult.OK) {
            return result;
        }

        // Only a null custom value fails here, so an empty string passes. State is checked before
        // priority, and a custom assignee is not checked at all.
        if (TdsUtils.isCustom(taskState.getStringValue()) && customState.getValue() == null) {
            return new ValidationResult(ValidationResult.Result.ERROR, getI18nMessage("error.missingRequiredFields"));

        } else if (TdsUtils.isCustom(taskPriority.getStringValue()) && customPriority.getValue() == null) {
            return new ValidationResult(ValidationResult.Result.ERROR, getI18nMessage("error.nullPriority"));
        }
        return ValidationResult.OK;
    }

    protected void setupCustomFields() {
        // The same pattern repeats for assignee and priority: the custom field is visible only
        // when isCustom accepts the current enumeration value, and otherwise setHidden() is
        // called.
        if (TdsUtils.isCustom(taskState.getValue())) {
            getForm(Form.MAIN).getWidget(customState.getName()).setHidden(false);
        } else {
            getForm(Form.MAIN).getWidget(customState.getName()).setHidden();
        }
        if (TdsUtils.isCustom(taskAssignee.getValue())) {
            getForm(Form.MAIN).getWidget(customAssignee.getName()).setHidden(false);
        } else {
            getForm(Form.MAIN).getWidget(customAssignee.getName()).setHidden();
        }
        if (TdsUtils.isCustom(taskPriority.getValue())) {
            getForm(Form.MAIN).getWidget(customPriority.getName()).setHidden(false);
        } else {
            getForm(Form.MAIN).getWidget(customPriority.getName()).setHidden();
        }
    }
}
