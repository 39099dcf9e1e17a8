// Stand-in for the BI server REST model type ErrorType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

public class ErrorType {

    private String code;

    private String detail;

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(final String detail) {
        this.detail = detail;
    }
}
