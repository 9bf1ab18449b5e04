/*
 * Shows one trip event by inflating a trip layout as this view's only child and handing each event
 * to an inner controller, which passes it to a detail part and a progress part. The constructors
 * run init, so the controller is wired before setTripEvent can be called. setTripEvent stores the
 * event for getTripEvent and pushes it straight to both parts.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.tripevent.TripEventDetailView;
import com.ixvatro.common.ui.views.tripevent.TripEventProgressView;
import com.ixvatro.efa.basic.TripEvent;

public class HermesTripEventProgressView extends LinearLayout
{
	private LayoutInflater inflater;
	private LinearLayout progressContainer;
	private TripEvent tripEvent;

	private boolean isInFuture = true;

	private View root;
	private HermesTripEventController viewController;

	public HermesTripEventProgressView(Context context)
	{
		super(context);
		init();
	}

	public HermesTripEventProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		// With a null parent, the layout's root-level layout parameters are not applied, so
		// addView gives the root default parameters.
		root = LayoutInflater.from(getContext())
				.inflate(R.layout.hermes_trip_view, null, false);
		addView(root);

		viewController = new HermesTripEventController();
		viewController.init((LinearLayout) root, getContext());
	}

	public void setInFuture(boolean inFuture)
	{
		isInFuture = inFuture;
	}

	public void setTripEvent(TripEvent tripEvent)
	{
		this.tripEvent = tripEvent;

		viewController.displayContent(tripEvent);
	}

	public TripEvent getTripEvent()
	{
		return tripEvent;
	}

	/*
	 * View controller
	 */

	private class HermesTripEventController
	{
		/**
		 * Context and root are set in init; the constructor only creates the two parts.
		 */
		private Context context;

		private LinearLayout rootView;

		private TripEventDetailView detailViewController;
		private TripEventProgressView progressViewController;

		public HermesTripEventController()
		{
			detailViewController = new TripEventDetailView();
			progressViewController = new TripEventProgressView();
		}

		/**
		 * The detail part is bound to the whole root. The progress part is bound only if the root
		 * contains progress_group_layout; otherwise its init is skipped.
		 */
		public void init(LinearLayout rootView, Context context)
		{
			this.rootView = rootView;
			this.context = context;

			detailViewController.init(this.rootView, this.context);

			LinearLayout progressLayout = (LinearLayout) this.rootView.findViewById(
					R.id.progress_group_layout);

			if (progressLayout != null)
			{
				progressViewController.init(progressLayout, this.context);
			}
		}

		/**
		 * Detail is filled before progress, both from the same event.
		 */
		public void displayContent(TripEvent tripEvent)
		{
			detailViewController.displayContent(tripEvent);
			progressViewController.displayContent(tripEvent);
		}
	}

}
