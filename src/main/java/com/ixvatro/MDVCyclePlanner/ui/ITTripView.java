/*
 * Shows one individual-transport trip as a row. setTrip checks that the trip uses a single mode of
 * transport, stores it and calls refreshView. refreshView fills the icon, label, distance,
 * duration, route thumbnail and description from the trip. The thumbnail bitmap and the
 * description builder are read only inside refreshView, so they must be set before setTrip for
 * them to appear.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ResourceBasedView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.text.DecimalFormat;

public class ITTripView extends ResourceBasedView
{
    public interface ITTripViewButtonClickListener
    {
        void onButtonClicked(int buttonId);
    }

    private ImageView tripIcon;
    private ImageView routeThumbnailIcon;
    private TextView tripLabel;
    private TextView tripDistance;
    private TextView tripDuration;
    private TextView tripElevation;
    private TextView tripDescription;

    private Trip trip;
    /**
     * One optional decimal place and no trailing zero: 12000 m is shown as "12 km" and 12345 m as
     * "12.3 km".
     */
    private final DecimalFormat kilometerFormat = new DecimalFormat("#.#");

    private TripView.TripViewIndivilualizationBuilder descriptionBuilder;

    /**
     * Stays null until setRouteThumbnailImage; while it is null, refreshView hides the thumbnail
     * view.
     */
    private Bitmap thumbnailImage = null;


    public ITTripView(Context context)
    {
        super(context);
        init(R.layout.it_trip_view);
    }

    public ITTripView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(R.layout.it_trip_view);
    }

    public ITTripView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(R.layout.it_trip_view);
    }

    public Trip getTrip()
    {
        return trip;
    }

    /**
     * Looks up the child views once, after the superclass has inflated the layout; refreshView
     * null-checks most of them, so a layout can leave some out.
     */
    protected void init(int layoutID)
    {
        super.init(layoutID);

        tripIcon = (ImageView)findView(R.id.it_trip_icon);
        routeThumbnailIcon = (ImageView) findView(R.id.route_thumbnail);
        tripLabel = (TextView)findView(R.id.it_trip_label);
        tripDistance = (TextView)findView(R.id.it_trip_distance);
        tripDuration = (TextView)findView(R.id.it_trip_duration);
        tripElevation = (TextView)findViewById(R.id.it_trip_elevation);
        tripDescription = (TextView)findView(R.id.trip_description);
    }

    protected void refreshView()
    {
        // The first partial trip supplies the mode used for the icon, the fallback label and the
        // duration estimate; setTrip has already checked that every partial trip shares that mode.
        PartialTrip pt = trip.getPartialTrip(0);

        if (tripIcon != null)
        {
            // The bitmap name is "mot" followed by the mode number, so mode 3 gives "mot3".
            Bitmap b = ImageHelper.getBitmap(getContext(), "mot"+pt.getMot());
            tripIcon.setImageBitmap(b);
        }

        // The thumbnail is shown only once a bitmap has been set; with none, it is set to GONE so
        // it takes no space.
        if (routeThumbnailIcon != null && thumbnailImage != null)
        {
            routeThumbnailIcon.setVisibility(VISIBLE);
            routeThumbnailIcon.setImageBitmap(thumbnailImage);
        }
        else if (thumbnailImage == null)
        {
            routeThumbnailIcon.setVisibility(GONE);
        }

        if (tripLabel != null)
        {
           // The trip's own label wins; otherwise a localized name is looked up under "Mot_" plus
           // the mode number.
           if (trip.getLabel() != null)
            {
                tripLabel.setText(trip.getLabel());
            }
            else
            {
                tripLabel.setText(I18n.get("Mot_"+pt.getMot()));
            }
        }

        // When the total length is zero, the partial trips' IT distances are summed instead, so
        // parts of 800 and 1200 give 2000, shown as "2 km".
        double dist = trip.getTotalLength();

        if (dist == 0)
        {
            for (PartialTrip p: trip.getPartialTrips())
            {
                dist += p.getITDistance();
            }
        }

        if (tripDistance != null)
        {
            tripDistance.setText(kilometerFormat.format(dist / 1000.0) + " km");
        }

        if (tripDuration != null)
        {
            // The duration is realtime arrival minus realtime departure; when the two stamps are
            // equal, it is estimated from the distance and the mode.
            long dur = trip.getRealtimeArrivalStamp() - trip.getRealtimeDepartureStamp();
            if (dur == 0)
            {
                dur = Trip.estimateDuration(dist, pt.getMot());
            }
            tripDuration.setText(DateTimeHelper.getDurationString(dur, false));
        }

        if (tripDescription != null && descriptionBuilder != null && trip != null)
        {
            // The builder receives this view, through which it can set the text with
            // setDescription.
            descriptionBuilder.setTripDescription(this);
        }
    }


    /**
     * Null or empty text hides the description view; any other text is parsed as HTML so that its
     * markup is rendered.
     */
    public void setDescription(String text)
    {
        if (text == null || text.length() == 0)
        {
            tripDescription.setVisibility(GONE);
        }
        else
        {
            tripDescription.setText(Html.fromHtml(text));
            tripDescription.setVisibility(VISIBLE);
        }
    }

    public void setDescriptionBuilder(TripView.TripViewIndivilualizationBuilder descriptionBuilder)
    {
        this.descriptionBuilder = descriptionBuilder;
    }

    public void setRouteThumbnailImage(Bitmap image)
    {
        thumbnailImage = image;
    }

    /**
     * A trip that fails either check throws before it is stored, so the previously shown trip and
     * its rows stay as they were.
     */
    public void setTrip(Trip trip)
    {
        if (!trip.isIndividualTransportTrip())
        {
            throw new IllegalArgumentException("Trip must be an IT trip!");
        }
        else
        {
            // Check if all partial trips use the same MOT
            int mot = -1;
            // mot stays -1 until the first partial trip sets it, and each later one must match it;
            // a trip with no partial trips passes.
            for (PartialTrip pt :  trip.getPartialTrips())
            {
                if (mot != -1 && pt.getMot() != mot)
                {
                    throw new IllegalArgumentException("Trip must have only one MOT!");
                }
                else
                {
                    mot = pt.getMot();
                }
            }
        }

        this.trip = trip;

        refreshView();
    }
}
