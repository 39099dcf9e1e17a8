/*
 * Input component configuration that combines the dataset with the folder, the object name and an
 * optional reason. The source turns each of these into one query parameter. The main layout shows
 * the dataset and the lookup fields. The Advanced layout shows the dataset's advanced options plus
 * the reason.
 */
package org.talend.components.cyberark.input;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.cyberark.dataset.CyberarkRestDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * User configuration for the input component.
 */
@Data
@GridLayouts({
        @GridLayout({
                @GridLayout.Row("dataset"),
                @GridLayout.Row("folder"),
                @GridLayout.Row("objectName")
        }),
        @GridLayout(names = "Advanced",
                value = {
                        @GridLayout.Row({ "dataset" }),
                        @GridLayout.Row({ "reason" })
                }) })
@Documentation("Input properties.")
public class CyberarkRestReaderConfiguration implements Serializable
{
    @Option
    @Documentation("The Cyberark CCP dataset.")
    private CyberarkRestDataset dataset;

    // Defaults to "root". It is always sent as the Folder parameter, even when left unchanged.
    @Option
    @DefaultValue("root")
    @Documentation("Specify the name of the folder where the password is stored.")
    private String folder;

    // Sent as the Object query parameter with no emptiness check, unlike reason.
    @Option
    @Documentation("The name of the password object to retrieve.")
    private String objectName;

    // Optional. The source adds the Reason parameter only when this is non-empty.
    @Option
    @Documentation("The reason for retrieving the password.")
    private String reason;
}
