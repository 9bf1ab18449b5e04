/*
 * Checks the ticket selection model without the wizard's screens. It covers how filter bits become
 * request elements, how serialize and parse reproduce a selection, and how ParamStepResolver turns
 * a list of pending parameter indices into the next step. Each test first loads region 44's tariff
 * from the data file into KvpConfig2.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.DateTimeInputFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment2;
import de.norlalin.htd.android.lib.pauswahl.UserSelectionFragment;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import replacement.ReplacementServer;

/** The rules the ticket wizard rests on: the selection's request and round trip, the step order. */
@RunWith(RobolectricTestRunner.class)
public class TicketSelectionRulesTest {

    @Before
    public void setUp() throws Exception {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        KvpConfig2.getInstance(RuntimeEnvironment.getApplication(), false)
                .initFromString(new String(ReplacementServer.data("dataportal/tariff_44.json"), StandardCharsets.UTF_8));
    }

    @Test
    public void requestNamesChosenAndProductFixedItemsAndSurvivesTheRoundTrip() {
        TicketSelection s = new TicketSelection();
        s.filterValues[2] = 4;   // the product fixes the third ticket type (Monatskarte)
        s.filterValues[4] = 3;   // a choice of two comfort items is no fixed one
        s.setFilterBit(0, 1);    // level 2 chosen
        s.setFilterBit(3, 0);    // adult chosen
        s.setSelectedIds(new int[]{0, 3, 6});
        // A parameter with a single set bit b is written as b + 1. Param 0 bit 1 gives ts 2, param
        // 2's value 4 (bit 2) gives time 3, and param 3 bit 0 gives user 1. Param 4's value 3 has
        // two bits, so it yields no element.
        assertEquals("<ts>2</ts><time>3</time><user>1</user>", s.buildRequest().second);
        assertEquals("Monatskarte", s.getDisplayMap().get(2)[1]);

        TicketSelection read = new TicketSelection();
        // parse returns 0 for a serialized selection and 1 for any other text. After the round
        // trip, the pending ids {0, 3, 6} are expected to shrink to {6}, since 0 and 3 already
        // carry a choice.
        assertEquals(0, read.parse(s.serialize()));
        assertEquals(s.buildRequest().second, read.buildRequest().second);
        assertArrayEquals(new int[]{6}, read.getNextParams());
        assertEquals(1, new TicketSelection().parse("not a selection"));
    }

    @Test
    public void stepsFollowTheOrderSkippingChosenParametersAndEndInThePurchase() {
        TicketSelection s = new TicketSelection();
        s.setFilterBit(0, 0);
        FragmentFactory.setSelection(s);
        Bundle args = new Bundle();
        args.putIntArray("nextParams", new int[]{0, 3, 6});

        // Parameter 0 already has a bit, so the resolver passes over it and stops at 3. It hands
        // the remaining list {6} and the serialized selection to the new step's arguments.
        BaseFragment step = ParamStepResolver.resolveNextStep(args, null);
        assertTrue(step instanceof UserSelectionFragment);
        assertArrayEquals(new int[]{6}, step.getArguments().getIntArray("nextParams"));
        assertEquals(s.serialize(), step.getArguments().getString("currTicket"));

        // the month ticket (one passenger) asks for its start date
        s.setFilterBit(2, 2);
        // createStep maps a parameter index straight to its step, whether or not the parameter is
        // chosen; with the month ticket set, parameter 6 gives the date input.
        assertTrue(ParamStepResolver.createStep(3, s) instanceof UserSelectionFragment);
        assertTrue(ParamStepResolver.createStep(6, s) instanceof DateTimeInputFragment);

        s.setFilterBit(3, 0);
        s.setFilterBit(6, 0);
        // Once 3 and 6 also carry bits, the same arguments lead past every pending index to the
        // ready step.
        assertTrue(ParamStepResolver.resolveNextStep(args, null) instanceof ProductReadyFragment2);
    }
}
