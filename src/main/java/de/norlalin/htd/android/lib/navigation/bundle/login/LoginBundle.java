/*
 * Carries the inputs of the login flow as an immutable value and converts it to and from an
 * Android Bundle under fixed string keys. Instances come only from LoginBundleBuilder, whose
 * package-private fields the constructor copies. toBundle writes the keys that fromBundle reads
 * back, so a key renamed in one method must be renamed in the other.
 */
package de.norlalin.htd.android.lib.navigation.bundle.login;

import android.os.Bundle;

import de.norlalin.htd.android.lib.navigation.model.NavigationInfo;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class LoginBundle {

    private final String msg;
    private final String navTo;
    private final String tel;
    private final String startPoint;
    private final NavigationInfo ccd;
    private final boolean needShowRegButton;

    /**
     * Empty tel and navTo are left out of the Bundle rather than stored, so fromBundle then reads
     * tel as "" through its default and navTo as null. msg and startPoint are written even when
     * null, and a null loginBundle argument throws NullPointerException at the first getter.
     */
    public static Bundle toBundle(LoginBundle loginBundle) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", loginBundle.getMsg());
        String tel = loginBundle.getTel();
        if (!StringUtils.isEmpty(tel)) {
            bundle.putString("tel", tel);
        }
        String navTo = loginBundle.getNavTo();
        if (!StringUtils.isEmpty(navTo)) {
            bundle.putString("navTo", navTo);
        }
        bundle.putString("startPoint", loginBundle.getStartPoint());
        bundle.putSerializable("ccd", loginBundle.getCcd());
        // The boolean is autoboxed and stored as a Serializable; fromBundle reads it back with
        // getBoolean, which gives false when the key is missing, not the builder default of true.
        bundle.putSerializable("needShowRegButton", loginBundle.getNeedShowRegButton());
        return bundle;
    }

    public static LoginBundle fromBundle(Bundle bundle) {
        // A null Bundle yields a value that only sets navTo to "home", with the other strings and
        // ccd null and the registration-button flag at the builder default of true.
        return bundle == null
                ?
                new LoginBundleBuilder()
                        .withNavTo("home")
                        .build()
                :
                new LoginBundleBuilder()
                        .withCcd((NavigationInfo) bundle.getSerializable("ccd"))
                        .withMsg(bundle.getString("msg"))
                        .withTel(bundle.getString("tel", ""))
                        .withNavTo(bundle.getString("navTo"))
                        .withStartPoint(bundle.getString("startPoint"))
                        .withNeedShowRegButton(bundle.getBoolean("needShowRegButton"))
                        .build();
    }

    LoginBundle(LoginBundleBuilder builder) {
        this.msg = builder.msg;
        this.navTo = builder.navTo;
        this.tel = builder.tel;
        this.startPoint = builder.startPoint;
        this.ccd = builder.ccd;
        this.needShowRegButton = builder.needShowRegButton;
    }

    public String getMsg() {
        return msg;
    }

    public String getNavTo() {
        return navTo;
    }

    public String getTel() {
        return tel;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public NavigationInfo getCcd() {
        return ccd;
    }

    public boolean getNeedShowRegButton() {
        return needShowRegButton;
    }

}
