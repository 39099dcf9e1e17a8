/*
 * Holds the settings for reformatting phone numbers: whether to write a new field or update in
 * place, where the region code comes from, and the target format. Visibility rules chain the
 * options, so the region choice shows only in CONSTANT mode. The free-text region shows only when
 * OTHER is chosen as well.
 */
package org.talend.components.processing.functions.phonenumber.formatphonenumber;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the FormatPhoneNumber function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("mode"),
        @GridLayout.Row("selectedField"), @GridLayout.Row("regionCode"), @GridLayout.Row("customRegionCode"),
        @GridLayout.Row("formatType") })
public class FormatPhoneNumberConfiguration extends OtherFieldConfiguration {

    private static final long serialVersionUID = -7524825728568557365L;

    // Shown only when the inherited scope is COLUMN; false means the value is updated in place.
    @Option
    @Required
    @ActiveIf(target = "scope", value = { "COLUMN" })
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = false;

    @Option
    @DefaultValue("US")
    @ActiveIf(target = "mode", value = "CONSTANT")
    @Documentation(value = "Region code such as US, GB, FR, DE ...", tooltip = true)
    private RegionCode regionCode;

    // ActiveIfs joins both conditions with AND by default, so this text is asked for only when
    // mode is CONSTANT and regionCode is OTHER.
    @Option
    @Required
    @DefaultValue("")
    @ActiveIfs({
            @ActiveIf(target = "mode", value = "CONSTANT"),
            @ActiveIf(target = "regionCode", value = "OTHER") })
    @Documentation(value = "Region code such as US, GB, FR, DE ...", tooltip = true)
    private String customRegionCode;

    @Option
    @DefaultValue("TYPE_INTERNATIONAL")
    @Documentation(value = "The expected phone format such as national, international ...", tooltip = true)
    private FormatType formatType;

    // Every new instance starts in CONSTANT mode, so regionCode is visible at once.
    public FormatPhoneNumberConfiguration() {
        setMode(Mode.CONSTANT);
    }

    // Each constant carries a short label read through the Lombok getter; for example, TYPE_E164
    // gives "E164".
    enum FormatType {
        TYPE_INTERNATIONAL("international"),
        TYPE_NATIONAL("national"),
        TYPE_E164("E164"),
        TYPE_RFC3966("RFC3966");

        @Getter
        private final String type;

        FormatType(String type) {
            this.type = type;
        }
    }

    // Choosing OTHER moves the region entry to customRegionCode.
    enum RegionCode {
        US,
        FR,
        GB,
        DE,
        OTHER
    }
}
