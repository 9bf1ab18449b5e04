/*
 * A custom view that measures itself as a square of 330 dp, converting through the screen density
 * cached in init. It draws only once a ticket id has been set with setTicketID.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class MentzTicketingVerificationView extends View {

    private DisplayMetrics displayMetrics;

    private String ticketID;

    public MentzTicketingVerificationView(Context context) {
        super(context);
        init();
    }

    public MentzTicketingVerificationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentzTicketingVerificationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The metrics are cached once because onMeasure needs the density on every pass.
     */
    private void init() {
        displayMetrics = getContext().getResources().getDisplayMetrics();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (ticketID != null) {
            Paint testpaint = new Paint();
            testpaint.setColor(Color.parseColor("#ff000000"));
            canvas.drawText("Test", 0, 0, testpaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // super.onMeasure runs first, but its result is replaced here, so the parent's size
        // constraints are ignored. At a density of 2.0 the view is 660 by 660 pixels.
        int widthAndHeight = (int) (330f * displayMetrics.density);
        setMeasuredDimension(widthAndHeight, widthAndHeight);
    }

    public void setTicketID(String ticketID) {
        this.ticketID = ticketID;
    }
}
