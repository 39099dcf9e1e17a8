// Stand-in for the BI server REST model type TableauCredentialsType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

public class TableauCredentialsType {

    private SiteType site;

    private String name;

    private String password;

    private String personalAccessTokenName;

    private String personalAccessTokenSecret;

    private String token;

    public SiteType getSite() {
        return site;
    }

    public void setSite(final SiteType site) {
        this.site = site;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getPersonalAccessTokenName() {
        return personalAccessTokenName;
    }

    public void setPersonalAccessTokenName(final String personalAccessTokenName) {
        this.personalAccessTokenName = personalAccessTokenName;
    }

    public String getPersonalAccessTokenSecret() {
        return personalAccessTokenSecret;
    }

    public void setPersonalAccessTokenSecret(final String personalAccessTokenSecret) {
        this.personalAccessTokenSecret = personalAccessTokenSecret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }
}
