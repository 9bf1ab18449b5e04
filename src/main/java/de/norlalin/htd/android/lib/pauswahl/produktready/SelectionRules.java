package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.ipsi.IpsiChecker;

/**
 * Rules that decide which selections and payments are allowed.
 * @see SelectionRulesBuilder
 */
public final class SelectionRules {

    /**
     * Every flag defaults to false until a builder sets it; a plain build leaves unset flags
     * false.
     */
    private boolean requireAgb;
    private boolean checkIpsi;
    private boolean requireSimReady;
    private boolean simOverride;

    private SelectionRules() {
    }

    /**
     * Only flags the builder set are copied, so a null Boolean means "leave the default false"
     * rather than an unboxing failure.
     */
    SelectionRules(SelectionRulesBuilder builder) {
        if (builder.requireAgb != null) {
            this.requireAgb = builder.requireAgb;
        }
        if (builder.checkIpsi != null) {
            this.checkIpsi = builder.checkIpsi;
        }
        if (builder.requireSimReady != null) {
            this.requireSimReady = builder.requireSimReady;
        }
        if (builder.simOverride != null) {
            this.simOverride = builder.simOverride;
        }
    }

    /**
     * Updates this rules using a new builder.
     * @param builder the builder holding the rules' modifications.
     */
    void applyBuilder(SelectionRulesBuilder builder) {
        // Same rule as the constructor: unset builder flags leave the current value untouched, so
        // several builders can be applied in turn.
        if (builder.requireAgb != null) {
            this.requireAgb = builder.requireAgb;
        }
        if (builder.checkIpsi != null) {
            this.checkIpsi = builder.checkIpsi;
        }
        if (builder.requireSimReady != null) {
            this.requireSimReady = builder.requireSimReady;
        }
        if (builder.simOverride != null) {
            this.simOverride = builder.simOverride;
        }
    }

    public boolean getRequireAgb() {
        return requireAgb;
    }

    public boolean getCheckIpsi() {
        return checkIpsi;
    }

    public boolean getRequireSimReady() {
        return requireSimReady;
    }

    public boolean getSimOverride() {
        return simOverride;
    }

    /**
     * Checks if the application needs acceptance of the terms and conditions to run the selection screen.
     * @param activity the context to access the application's persistent database
     * @return {@code true} if the terms and conditions have NOT yet been accepted and this instance's state
     * {@code requireAgb} is {@code true}. {@code false} otherwise.
     */
    public boolean needsAgbAcceptance(Activity activity) {
        // The rule treats an empty stored value as "not accepted"; any non-empty value counts as
        // accepted.
        String accepted = DbHandler.getInstance(activity).getConfigItem("agbs");
        return requireAgb && accepted.length() == 0;
    }

    /**
     * Checks iPSI functionality with {@link IpsiChecker}.
     * @param activity the context for the check method
     * @return the result of the iPSI check.
     */
    public boolean isIpsiAvailable(Activity activity) {
        return IpsiChecker.isAvailable(activity);
    }

    /**
     * Checks if a ticket can be selected by the customer.
     * @param activity the context to access the application's preferences
     * @param typeCheckTicketId the ticket type ID to check allowance for.
     * @return {@code true} only if all of the following apply:
     * <br>- The KVP configuration allows the ticket type.
     * <br>- The SIM card is in a ready state.
     * <br>- requireSimReady equals false or simOverride equals true
     */
    public boolean isSelectionAllowed(Activity activity, String typeCheckTicketId) {
        // All three parts must hold, so a SIM that is not ready blocks selection even when
        // requireSimReady is false.
        return KvpConfig2.getInstance(activity).isMnoEnabled(typeCheckTicketId) && isSimReady(activity)
                && (requireSimReady == false || simOverride == true);
    }

    /**
     * Only SIM_STATE_READY counts; a missing TelephonyManager is treated as unknown and therefore
     * not ready.
     */
    private boolean isSimReady(Activity activity) {
        TelephonyManager telephonyManager = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
        switch (telephonyManager == null ? TelephonyManager.SIM_STATE_UNKNOWN : telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_READY: return true;
            default: return false;
        }
    }

    /**
     * Checks if a mobile computer draw can be selected by the customer.
     * @param activity the context to access the application's preferences
     * @param typeCheckTicketId the ticket type ID to check allowance for.
     * @return {@code true} when the following apply:
     * <br>- The KVP configuration allows the computer draw product.
     * <br>- requireSimReady equals false or simOverride equals true
     */
    public boolean isDataAllowed(Activity activity, String typeCheckTicketId) {
        // Unlike isSelectionAllowed, this does not look at the SIM state.
        return KvpConfig2.getInstance(activity).isCcdpEnabled(typeCheckTicketId)
                && (requireSimReady == false || simOverride == true);
    }

    /**
     * Checks whether the functions of the third filter value of the current selection equal 3.
     */
    public boolean isStatusActive() {
        // Reads the current selection's third filter value, so filterValues needs at least three
        // entries.
        return KvpConfig2.getFunctionsByCombi(FragmentFactory.getSelection().filterValues[2]) == 3;
    }

}
