/*
 * Holds four immutable strings set once in the constructor. The class is Serializable so
 * LoginBundle can store it in a Bundle with putSerializable. detail has no getter.
 */
package de.norlalin.htd.android.lib.navigation.model;

import java.io.Serializable;

public final class NavigationInfo implements Serializable {

    private final String headline;
    private final String subline;
    private final String code;
    private final String detail;

    public NavigationInfo(String headline, String subline, String code, String detail) {
        this.headline = headline;
        this.subline = subline;
        this.code = code;
        this.detail = detail;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubline() {
        return subline;
    }

    public String getCode() {
        return code;
    }

}
