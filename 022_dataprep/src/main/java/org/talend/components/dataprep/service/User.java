/*
 * Holds a login and password and turns them into a form-style body for authentication.
 */
package org.talend.components.dataprep.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.talend.components.dataprep.CommonUtils;

/**
 * This is the class to define the necessary information to authenticate against the Dataprep Token service
 */
@AllArgsConstructor
public class User {

    private final String login;

    private final String password;

    /**
     * Produces "username=...&password=..." with username always first; each name and value goes
     * through CommonUtils.encode before being joined with "=" and "&".
     */
    public String postContent() {
        final List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("username", login));
        params.add(new BasicNameValuePair("password", password));
        return params.stream() //
                .map(this::toStringParam) //
                .collect(Collectors.joining("&"));
    }

    private String toStringParam(final NameValuePair param) {
        return CommonUtils.encode(param.getName()) + "=" + CommonUtils.encode(param.getValue());
    }

}
