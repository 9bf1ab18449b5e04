/*
 * Collects login values through chained with-methods that each overwrite one field and return the
 * same builder; build then hands the builder to LoginBundle, which copies the fields. Fields are
 * package-private so that constructor can read them directly, and unset strings and ccd stay null.
 */
package de.norlalin.htd.android.lib.navigation.bundle.login;

import de.norlalin.htd.android.lib.navigation.model.NavigationInfo;

public final class LoginBundleBuilder {

    String msg;
    String navTo;
    String tel;
    String startPoint;
    NavigationInfo ccd;
    /**
     * Starts as true, so a LoginBundle built without withNeedShowRegButton reports true.
     */
    boolean needShowRegButton = true;

    public LoginBundleBuilder withMsg(String input) {
        this.msg = input;
        return this;
    }

    public LoginBundleBuilder withNavTo(String input) {
        this.navTo = input;
        return this;
    }

    public LoginBundleBuilder withStartPoint(String input) {
        this.startPoint = input;
        return this;
    }

    public LoginBundleBuilder withTel(String input) {
        this.tel = input;
        return this;
    }

    public LoginBundleBuilder withCcd(NavigationInfo input) {
        this.ccd = input;
        return this;
    }

    public LoginBundleBuilder withNeedShowRegButton(boolean input) {
        this.needShowRegButton = input;
        return this;
    }

    public LoginBundle build() {
        return new LoginBundle(this);
    }

}
