/*
 * Decides which wizard screen comes next and packs its arguments. resolveNextStep gets the
 * remaining parameter order, finds the first parameter the shared selection has not chosen, and
 * asks createStep for its screen class. For some parameters that class depends on the from/to
 * modes in the selection or on flags of the chosen area and time items. The rest of the order and
 * the selection's serialized text go into the new screen's Bundle, plus the date type or region
 * name for the two screens that need them. Item lookups read the loaded tariff and fall back to
 * defaults when none is loaded.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.os.Bundle;

import java.util.Arrays;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.DateTimeInputFragment;
import de.norlalin.htd.android.lib.pauswahl.EndZoneSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.InputIdentFragment;
import de.norlalin.htd.android.lib.pauswahl.PriceLevelFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment2;
import de.norlalin.htd.android.lib.pauswahl.PvSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.QualitySelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.SelectAreaFragment;
import de.norlalin.htd.android.lib.pauswahl.SelectComfortFragment;
import de.norlalin.htd.android.lib.pauswahl.SelectErmittelnCarouselFragment;
import de.norlalin.htd.android.lib.pauswahl.StartInputFragment;
import de.norlalin.htd.android.lib.pauswahl.StartInputFragment2;
import de.norlalin.htd.android.lib.pauswahl.StartZoneSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.UserCountFragment;
import de.norlalin.htd.android.lib.pauswahl.UserSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ValidityRegionCarouselFragment;
import de.norlalin.htd.android.lib.pauswahl.VfdSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.ViaZoneSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ZielInputFragment;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.TicketProperties;

/**
 * The ticket wizard's next screen. The remaining step order ("nextParams", parameter ids as in
 * {@link TicketSelection}) comes with the arguments, or, without them, from the current step.
 * Steps whose parameter the shared selection already holds are skipped; the first open one gets
 * its screen, with the rest of the order and the serialized selection ("currTicket") as its
 * arguments. With no open step left the purchase screen (ProductReadyFragment2) follows.
 */
public final class ParamStepResolver {

    /** Place entry by search (instead of a zone list) for parameters 7..9. */
    static final int MODE_PLACE_SEARCH = 2;
    /** The zone (parameter 9) chosen among the region's validity areas, a carousel of their images. */
    static final int MODE_REGION_IMAGES = 8;
    /** An area's route flag: the route (parameter 11) chosen in a carousel of route images, not a list. */
    static final int ROUTE_IMAGES = 2;

    private ParamStepResolver() {
    }

    public static BaseFragment resolveNextStep(Bundle args, BaseFragment current) {
        TicketSelection selection = FragmentFactory.getSelection();
        // Explicit arguments win even when their array is missing; the current screen's order
        // counts only when the Bundle itself is null.
        int[] steps = args != null ? args.getIntArray("nextParams") : remainingSteps(current);
        if (steps == null) {
            steps = new int[0];
        }
        // Example: order {1, 2, 3} with the area already chosen gives index 1, so the time screen
        // follows and gets {3} as its own order.
        int next = firstOpenStep(steps, selection);
        if (next < 0) {
            // Also reached with an empty or null order.
            return new ProductReadyFragment2();
        }
        BaseFragment fragment = createStep(steps[next], selection);
        Bundle bundle = new Bundle();
        // Steps before the open one are already chosen and are dropped, so the next screen
        // continues the same walk.
        bundle.putIntArray("nextParams", Arrays.copyOfRange(steps, next + 1, steps.length));
        // The new screen parses this text back, so it sees the selection as it is now.
        bundle.putString("currTicket", selection.serialize());
        if (fragment instanceof DateTimeInputFragment) {
            bundle.putInt("keyInputVfdType", dateInputType(selection));
        }
        if (fragment instanceof ValidityRegionCarouselFragment) {
            bundle.putString("extra_region", KvpConfig2.getExistingInstance().getKvpName());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private static int[] remainingSteps(BaseFragment current) {
        if (current == null) {
            return null;
        }
        // A fragment's own getNextParams takes precedence over its arguments.
        if (current.getNextParams() != null) {
            return current.getNextParams();
        }
        return current.getArguments() == null ? null : current.getArguments().getIntArray("nextParams");
    }

    /** Index of the first step whose parameter is still open, -1 if none. */
    static int firstOpenStep(int[] steps, TicketSelection selection) {
        for (int i = 0; i < steps.length; i++) {
            // An id outside 0..11 counts as open here, and createStep then throws for it.
            if (!selection.isFilterSet(steps[i])) {
                return i;
            }
        }
        return -1;
    }

    static BaseFragment createStep(int param, TicketSelection selection) {
        switch (param) {
            case 0:
                return new PvSelectionFragment();
            case 1:
                return new SelectAreaFragment();
            case 2:
                return new TimeSelectionFragment();
            case 3:
                TicketProperties time = chosenItem(selection, 2);
                // When the chosen time item reports canBuyMulti2, the screen asks for counts per
                // user type; otherwise the user picks a single user.
                return time != null && time.canBuyMulti2() ? new UserCountFragment() : new UserSelectionFragment();
            case 4:
                return new SelectComfortFragment();
            case 5:
                return new QualitySelectionFragment();
            case 6:
                // Only a time item that returns 0 gets the list screen; with no time item the type
                // is 3, so the date input is shown.
                return dateInputType(selection) == 0 ? new VfdSelectFragment() : new DateTimeInputFragment();
            case 7:
                // Any fromMode other than place search, including the default 0, uses the zone
                // list.
                return selection.fromMode == MODE_PLACE_SEARCH ? new StartInputFragment() : new StartZoneSelectionFragment();
            case 8:
                return selection.fromMode == MODE_PLACE_SEARCH ? new ZielInputFragment() : new EndZoneSelectionFragment();
            case 9:
                // Region images take precedence; otherwise the same place-search test as for from
                // and to applies.
                if (selection.toMode == MODE_REGION_IMAGES) {
                    return new ValidityRegionCarouselFragment();
                }
                return selection.toMode == MODE_PLACE_SEARCH ? new StartInputFragment2() : new ViaZoneSelectionFragment();
            case 10:
                return new InputIdentFragment();
            case 11:
                TicketProperties area = chosenItem(selection, 1);
                // With no area chosen, or no single area left, the price-level list is used.
                return area != null && area.needsRoute2() == ROUTE_IMAGES ? new SelectErmittelnCarouselFragment() : new PriceLevelFragment();
            default:
                // Thrown for ids outside 0..11.
                throw new IllegalArgumentException("unknown ticket parameter " + param);
        }
    }

    /**
     * How the valid-from date is asked for, from the chosen time item: 1 date, 2 time, 3 date and
     * time (also without a tariff), 0 a month from a list.
     */
    private static int dateInputType(TicketSelection selection) {
        TicketProperties time = chosenItem(selection, 2);
        return time == null ? 3 : time.needsVFD2();
    }

    /** The tariff's item of the parameter: chosen in the wizard, or the one the product allows; else null. */
    private static TicketProperties chosenItem(TicketSelection selection, int param) {
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        // && binds tighter than ||, so this returns null when no tariff is loaded, or when the
        // parameter is not chosen and its mask is not a single bit. An unrestricted -1 mask has 64
        // bits and yields null; a mask of 0b100 yields item 2.
        if (config == null || !selection.isFilterSet(param) && Long.bitCount(selection.filterValues[param]) != 1) {
            return null;
        }
        return config.getItem(param, Long.numberOfTrailingZeros(selection.filterValues[param]));
    }
}
