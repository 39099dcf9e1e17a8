/*
 * Holds the settings the OData output component reads for each incoming record. outputAction picks
 * insert, update or delete, and updateType only matters for updates. useRawRequest switches on the
 * keyValue, format, bodyCharset and body fields, which the UI shows only in that mode.
 */
package org.talend.components.odata.runtime.output;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.service.ODataUIService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.TextArea;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * What the output does with each record: insert, update (PATCH or REPLACE) or delete an entity of the dataset's
 * entity set. With a raw request the configured body (and, unless inserting, the key value) is sent instead of the
 * record.
 */
@Data
@GridLayout({
        // Each row names fields declared below. A name that does not match a field would leave
        // that field out of the layout.
        @GridLayout.Row({ "dataset" }),
        @GridLayout.Row({ "outputAction", "updateType" }),
        @GridLayout.Row({ "useRawRequest" }),
        @GridLayout.Row({ "keyValue" }),
        @GridLayout.Row({ "format", "bodyCharset" }),
        @GridLayout.Row({ "body" })
})
public class ODataOutputConfiguration implements Serializable {

    @Option
    @Documentation("Dataset.")
    private OdataDataset dataset;

    // @DefaultValue sets the UI default, and the initializer gives the same INSERT to an instance
    // built in code, as the tests do. The two must be kept in step.
    @Option
    @DefaultValue("INSERT")
    @Documentation("Output action.")
    private OutputAction outputAction = OutputAction.INSERT;

    // Hidden unless outputAction is UPDATE, so with INSERT or DELETE it keeps its PATCH default
    // and has no visible effect in the UI.
    @Option
    @ActiveIf(target = "outputAction", value = "UPDATE")
    @DefaultValue("PATCH")
    @Documentation("Update type.")
    private UpdateType updateType = UpdateType.PATCH;

    @Option
    @DefaultValue("false")
    @Documentation("Send the body below instead of the incoming record.")
    private boolean useRawRequest;

    @Option
    @ActiveIf(target = "useRawRequest", value = "true")
    @Documentation("Key of the entity to update or delete.")
    private String keyValue;

    // Suggestions come from the RAW_BODY_FORMAT_LIST action, which the jobs test expects to offer
    // application/json and application/xml. Free text stays possible.
    @Option
    @ActiveIf(target = "useRawRequest", value = "true")
    @Suggestable(ODataUIService.RAW_BODY_FORMAT_LIST)
    @DefaultValue("application/json")
    @Documentation("Format of the body.")
    private String format = "application/json";

    // Like format, it carries both the UI default and an identical initializer, so UTF-8 applies
    // whether or not the UI filled the field.
    @Option
    @ActiveIf(target = "useRawRequest", value = "true")
    @DefaultValue("UTF-8")
    @Documentation("Charset of the body.")
    private String bodyCharset = "UTF-8";

    @Option
    @ActiveIf(target = "useRawRequest", value = "true")
    @TextArea
    @Documentation("Body.")
    private String body;
}
