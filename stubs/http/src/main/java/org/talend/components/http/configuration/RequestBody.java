// Stand-in for the maker's HTTP connector: the body of a request.
package org.talend.components.http.configuration;

import java.io.Serializable;

import org.talend.components.common.httpclient.api.BodyFormat;

import lombok.Data;

@Data
public class RequestBody implements Serializable {

    private BodyFormat type;

    /** The body when the type is JSON; may hold {.input.x} placeholders. */
    private String jsonValue;

    /** The file sent with the type BINARY. */
    private String filePath;

    /** The parts sent with the type FORM_DATA. */
    private java.util.List<Param> params;

    /** Sets the body's text: for the type JSON, the JSON value. */
    public void setTextContent(final String text) {
        this.jsonValue = text;
    }
}
