/*
 * Holds the name, URL and token of one server entry; each starts as null and is set by its own
 * setter.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

/**
 * A server entry of a sync answer: name, URL and access token.
 */
public class ServerConfig {

    private String name;
    private String url;
    private String token;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
