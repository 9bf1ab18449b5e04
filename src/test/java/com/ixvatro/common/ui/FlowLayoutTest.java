/*
 * Lays out three 40 by 10 views in a FlowLayout 100 pixels wide. Two fit in a row (80); the third
 * would need 120, so it starts a second row at top 10, for a height of 20.
 */
package com.ixvatro.common.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    @Test
    public void childrenWrapIntoRowsAndRightAlignedRowsEndAtTheRight() {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            View v = new View(flow.getContext());
            v.setMinimumWidth(40);
            v.setMinimumHeight(10);
            flow.addView(v, new ViewGroup.LayoutParams(40, 10));
        }
        measureAndLayout(flow);
        assertEquals(20, flow.getMeasuredHeight());
        assertEquals(40, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(10, flow.getChildAt(2).getTop());

        // Right alignment shifts each row by its free space. The first row is 80 wide, so it
        // starts at 20 with its second child at 60. The lone child of the second row starts at 100
        // - 40 = 60.
        flow.setRightAligned(true);
        measureAndLayout(flow);
        assertEquals(20, flow.getChildAt(0).getLeft());
        assertEquals(60, flow.getChildAt(2).getLeft());
    }

    private static void measureAndLayout(FlowLayout flow) {
        // Width is exact and height unspecified, so the measured height is the layout's own, and
        // layout then uses it.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
    }
}
