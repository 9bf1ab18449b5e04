/*
 * Turns touches on the ticket WebView into taps that open the control notice dialog for the
 * fragment's ticket, while drags pass without a dialog. A small state machine tracks down, move
 * and up events. onTouch always returns false, so the WebView still receives every event.
 */
package de.norlalin.htd.android.lib;

import android.view.MotionEvent;
import android.view.View;

import de.norlalin.htd.android.lib.dialog.ControlNoticeDialogs;

class TicketTouchListener implements View.OnTouchListener {
    final TicketDetailFragment ticketDetail;

    // 0 = idle, 1 = pressed, 2 = dragging, 3 = any other gesture
    private int touchState = 0;
    private boolean moved = false;
    /**
     * Holds x+y from ACTION_DOWN. For example, a down at (100,200) stores 300; a move to (130,240)
     * gives 370, a difference of 70 that exceeds the 50 threshold and sets moved.
     */
    private int downPosition = 0;

    TicketTouchListener(TicketDetailFragment ticketDetail) {
        this.ticketDetail = ticketDetail;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                downPosition = (int) motionEvent.getX() + (int) motionEvent.getY();

                if (touchState == 0) {
                    touchState = 1;
                } else {
                    touchState = 3;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int position = (int) motionEvent.getX() + (int) motionEvent.getY();
                if (Math.abs(downPosition - position) > 50) {
                    moved = true;
                }
                if (touchState == 1 || touchState == 2) {
                    touchState = 2;
                } else {
                    touchState = 3;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a drag that went past the threshold skips the dialog; a short drag or a
                // state-3 gesture still reaches the dialog below.
                if (touchState == 2 && moved) {
                    touchState = 0;
                    break;
                }

                touchState = 0;
                ControlNoticeDialogs.showControlNotice(ticketDetail.getContext(), ticketDetail.ticket.getTicketId());
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = 0;
                break;
            default:
                touchState = 3;
        }

        return false;
    }
}
