/*
 * Holds a username, password, server URL and two flags with plain getters and setters, without
 * checks or conversion of any value.
 */
package com.ixravan.mobalyticsca;

/**
 * A login stored by an earlier app, which the add-profile page imports.
 */
public class MobalyticsProfile {

    /**
     * Every field starts as null or false until a setter fills it.
     */
    private String username;
    private String password;
    private String url;
    private boolean logedIn;
    private boolean imported;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isLogedIn() {
        return logedIn;
    }

    public void setLogedIn(boolean logedIn) {
        this.logedIn = logedIn;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }
}
