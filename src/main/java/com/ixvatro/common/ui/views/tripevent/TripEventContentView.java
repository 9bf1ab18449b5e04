package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.TripEvent;

/**
 * Fills a trip-event row (a layout given to init) with one TripEvent at a time. Besides the
 * context and layout it offers the questions a row asks about where its event stands in the
 * trip, and the clicks the row reports (clickListener).
 */
public abstract class TripEventContentView {

	/** What a row reports: a click on the event, a click on its instructions or passed stops. */
	public interface TripEventClickListener {
		void eventDetailClicked(TripEvent tripEvent);

		void motInstructionsClicked(TripEvent tripEvent);
	}

	protected Context context;
	protected LinearLayout layout;
	protected TripEventClickListener clickListener;

	public void init(LinearLayout layout, Context context) {
		this.layout = layout;
		this.context = context;
	}

	public abstract void displayContent(TripEvent tripEvent);

	public void setClickListener(TripEventClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/** The icon of a turn instruction: the image "direction_&lt;action&gt;" (e.g. direction_left). */
	protected Bitmap getNavigationIcon(TripEvent tripEvent) {
		return ImageHelper.getBitmap(context, "direction_" + tripEvent.getActionName().toLowerCase());
	}

	/** The first step after the trip's start. */
	protected boolean isFirstEvent(TripEvent tripEvent) {
		return tripEvent.getPredecessor() != null && tripEvent.getPredecessor().getPredecessor() == null;
	}

	/** A walk (or ride) leg that follows leaving a vehicle. */
	protected boolean isWalkAfterPT(TripEvent tripEvent) {
		return isWalk(tripEvent) && tripEvent.getPredecessor() != null
				&& tripEvent.getPredecessor().getAction() == TripEvent.Action.EXIT_VEHICLE;
	}

	/** A walk (or ride) leg that follows another one. */
	protected boolean isWalkAfterWalk(TripEvent tripEvent) {
		return isWalk(tripEvent) && tripEvent.getPredecessor() != null && isWalk(tripEvent.getPredecessor());
	}

	/** A walk between leaving one vehicle and entering the next. */
	protected boolean isInterchangeWalk(TripEvent tripEvent) {
		return isWalkAfterPT(tripEvent) && tripEvent.getSuccessor() != null
				&& tripEvent.getSuccessor().getAction() == TripEvent.Action.ENTER_VEHICLE;
	}

	/** Reaching the destination on foot (or by bike). */
	protected boolean isWalkBeforeReachDestination(TripEvent tripEvent) {
		return tripEvent.getAction() == TripEvent.Action.REACHED_DESTINATION && tripEvent.getPredecessor() != null
				&& isWalk(tripEvent.getPredecessor());
	}

	/** Reaching the destination by leaving a vehicle. */
	protected boolean isPTBeforeReachDestination(TripEvent tripEvent) {
		return tripEvent.getAction() == TripEvent.Action.REACHED_DESTINATION && tripEvent.getPredecessor() != null
				&& tripEvent.getPredecessor().getAction() == TripEvent.Action.EXIT_VEHICLE;
	}

	private static boolean isWalk(TripEvent tripEvent) {
		return tripEvent.isITEvent() && !tripEvent.isTurnInstruction();
	}
}
