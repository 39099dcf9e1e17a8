/*
 * Holds the options of the SAP OData output, which SapOdataOutput reads directly in init and
 * copies field by field in translateConfig. Lombok's @Data generates the getters and setters those
 * methods call. The main form lists the action, the raw-request switch and the raw request fields;
 * the advanced form repeats the dataset and adds the body charset. ActiveIf conditions show update
 * type only for UPDATE, the key only for DELETE or UPDATE with a raw request, and body, format and
 * charset only for INSERT or UPDATE with a raw request.
 */
package org.talend.components.sap.output;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import lombok.Data;

import org.apache.olingo.commons.api.format.ContentType;
import org.talend.components.odata.runtime.output.OutputAction;
import org.talend.components.odata.runtime.output.UpdateType;
import org.talend.components.sap.dataset.SapOdataDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.TextArea;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({ //
        @GridLayout({ //
                @GridLayout.Row({ "dataset" }), //
                @GridLayout.Row({ "outputAction" }), //
                @GridLayout.Row({ "updateType" }), //
                @GridLayout.Row({ "useRawRequest" }), //
                @GridLayout.Row({ "keyValue" }), //
                @GridLayout.Row({ "body" }), //
                @GridLayout.Row({ "format" }) //
        }), //
        @GridLayout(names = GridLayout.FormType.ADVANCED, value = { //
                @GridLayout.Row({ "dataset" }), //
                @GridLayout.Row({ "bodyCharset" }) //
        }) //
})
@Documentation("Configuration for SAP OData Output.")
public class SapOdataOutputConfig implements Serializable {

    @Option
    @Documentation("Dataset.")
    private SapOdataDataset dataset;

    // Defaults to INSERT, so the raw request fields that depend on it start with body, format and
    // charset active once raw requests are switched on.
    @Option
    @DefaultValue("INSERT")
    @Documentation("Output action.")
    private OutputAction outputAction;

    @Option
    @DefaultValue("PATCH")
    @ActiveIf(target = "outputAction", value = { "UPDATE" })
    @Documentation("Update type.")
    private UpdateType updateType;

    // When true, SapOdataOutput.init uses the format below as the Content-Type instead of
    // application/json.
    @Option
    @DefaultValue("false")
    @Documentation("Use configuration and not the incoming record to perform request.")
    private boolean useRawRequest;

    // Both conditions must hold, for example DELETE with useRawRequest true shows this field,
    // while INSERT with useRawRequest true hides it.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "outputAction", value = { "DELETE", "UPDATE" }), //
            @ActiveIf(target = "useRawRequest", value = { "true" }) //
    })
    @Documentation("Entity key value.")
    private String keyValue;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "outputAction", value = { "INSERT", "UPDATE" }), //
            @ActiveIf(target = "useRawRequest", value = { "true" }) //
    })
    @TextArea
    @Documentation("Body.")
    private String body;

    // The field initializer gives the same value as the UI default, so an instance created in code
    // also starts as application/json; suggestions come from the RAW_BODY_FORMAT_LIST action.
    @Option
    @Suggestable(value = "RAW_BODY_FORMAT_LIST")
    @DefaultValue("application/json")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "outputAction", value = { "INSERT", "UPDATE" }), //
            @ActiveIf(target = "useRawRequest", value = { "true" }) //
    })
    @Documentation("Body format.")
    private String format = ContentType.APPLICATION_JSON.toContentTypeString();

    // Like format, the initializer matches the UI default, so the charset is UTF-8 unless set
    // otherwise.
    @Option
    @DefaultValue("UTF-8")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "outputAction", value = { "INSERT", "UPDATE" }), //
            @ActiveIf(target = "useRawRequest", value = { "true" }) //
    })
    @Documentation("Body charset.")
    private String bodyCharset = StandardCharsets.UTF_8.name();

}
