/*
 * Shows the details of the trip event stored under the global key "SelectedTripEvent": a summary
 * view, three localized description rows for surface, track structure and route environment, icons
 * for chosen attributes, an optional ticket button and the event's notes rendered as HTML in a
 * WebView. init inflates the layout and looks up every child view once. onComingToFront then
 * refills all of them from the selected event each time the overlay is shown, so the event must be
 * stored before that call. Sections whose field is null-checked may be missing from a given layout
 * and are then skipped.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TripEventDetailsOverlay extends OverlayView
{
	/**
	 * Null when the package has no ticket_button id; onComingToFront then skips all ticket
	 * handling.
	 */
	private Button ticketButton;
	private LinearLayout tripEventSummary;
	private LinearLayout propertyIconContainer;


    private LinearLayout trackQualityGroup;
    private TextView trackQualityLabel;
    private TextView trackQualityText;
    private LinearLayout trackStructureGroup;
    private TextView trackStructureLabel;
    private TextView trackStructureText;
    private LinearLayout routeEnvironmentGroup;
    private TextView routeEnvironmentLabel;
    private TextView routeEnvironmentText;

    private LinearLayout disruptionGroup;
    private WebView disruptionView;

	private Button backButton;
	private TextView fromText;
	private TextView toText;


    private LinearLayout pleaseWaitGroup;

	/**
     * Default constructor of TripEventDetailsOverlay.
     * 
     * @param context
     *            The context of the application.
     */
    public TripEventDetailsOverlay(Context context)
    {
        super(context);
        init(R.layout.trip_event_details_overlay);
    }

    /**
     * Extended constructor of TripEventDetailsOverlay.
     * 
     * @param context
     *            The context of the application.
     * @param attrs
     *            The XML properties of the view.
     */
    public TripEventDetailsOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(R.layout.trip_event_details_overlay);
    }

    /**
     * Extended constructor of TripEventDetailsOverlay.
     * 
     * @param context
     *            The context of the application.
     * @param attrs
     *            The XML properties of the view.
     * @param defStyle
     *            The style of the view.
     */
    public TripEventDetailsOverlay(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(R.layout.trip_event_details_overlay);
    }


    /**
     * Lets a caller supply a different layout; init still needs it to contain the back button, the
     * three label views and the disruption WebView, because it uses those without checking for
     * null.
     */
    public TripEventDetailsOverlay(Context context, int layoutID)
    {
        super(context);
        init(layoutID);
    }

    
    /**
     * Builds one HTML page from all the event's notes. Each note becomes a paragraph with an
     * optional bold header, its text, optional reference links and a horizontal rule. The
     * background is transparent and the text color comes from the app's primary text color
     * resource, so the page blends into the overlay.
     */
    protected String getDisruptionsHtml(TripEvent tripEvent)
    {
        // A nine-character color of the form "#AARRGGBB" loses its two alpha digits and becomes
        // "#RRGGBB" for the HTML text attribute; shorter values pass unchanged.
        String color = getContext().getResources().getString(R.color.efa_view_primary_text_color);
        if (color.length() == 9)
            color = "#" + color.substring(3);
        
        String html = "<html><body style=\"background-color:argb(0,0,0,0)\" text=\"" + color + "\">";

        ArrayList<Note> notes = tripEvent.getNotes();
        if (notes != null) {
            for (Note note : notes) {
                // The header is converted from HTML to plain text before it is measured, so markup
                // does not count toward the length limit.
                String header = Html.fromHtml(note.getHeader()).toString();

                // Long headers are cut only when there is body text to carry the rest: a
                // 150-character header becomes its first 97 characters plus "(...)", 102 in total.
                if (header.length() > 100 && note.getText() != null && note.getText().length() > 0)
                    header = header.substring(0, 97) + "(...)";

                html += "<p>";
                // When header and text are the same string, only the text is written, so the
                // content does not appear twice.
                if (!note.getHeader().equals(note.getText()))
                    html += "<b>" + TextHelper.fixEncodingWorkaround(header) + "</b><br>";
                html += TextHelper.fixEncodingWorkaround(note.getText());

                // Reference links are added only when AppConfig enables them and the note has at
                // least one link; a click on a link goes through shouldOverrideUrlLoading in init.
                boolean showReference = AppConfig.getInstance().Disruptions_ShowReferenceLinks;
                if (showReference && note.getLinks().size() > 0) {
                    html += "<p>";

                    for (Link link : note.getLinks()) {
                        String linkLabel = TextHelper.fixEncodingWorkaround(link.getLabel());
                        html += "<a href=\"" + link.getUrl() + "\">" + linkLabel + "</a><br/>";
                    }

                    html += "</p>";
                }

                html += "</p>";
                html += "<hr size=\"1\">";
            }
        }

        return html + "</body></html>";
    }
    
    public String getLabel() {
        return I18n.get("Overlay.TripEventsDetails");
    }

    /**
     * Inflates the layout into this view, looks up the child views, sets the localized row labels
     * and configures the disruption WebView. Each constructor calls it exactly once.
     */
    private void init(int layoutID)
    {
        // Define this layout as a reference for the trip views.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        View v = inflater.inflate(layoutID, null);
        
        addView(v);
        
        pleaseWaitGroup = (LinearLayout)findViewById(R.id.please_wait_group);

        
        // Get buttons and add click listener.
        backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (getOverlayListener() != null)
                    getOverlayListener().onCloseOverlay(TripEventDetailsOverlay.this);
            }
        });
        
    	// getIdentifier returns 0 when the package has no resource named ticket_button, so the
    	// button is looked up only when that id exists.
    	int resID = getContext().getResources().getIdentifier("ticket_button", "id", getContext().getPackageName());
    	if (resID > 0) {
    		ticketButton = (Button)findViewById(R.id.ticket_button);
    	}
    	tripEventSummary = (LinearLayout)findViewById(R.id.trip_event_summary_view);
    	
    	trackQualityGroup = (LinearLayout)findViewById(R.id.track_quality_group);
    	trackQualityLabel = (TextView)findViewById(R.id.track_quality_label);
        trackQualityLabel.setText(I18n.get("TRACK_SURFACE"));        
    	trackQualityText = (TextView)findViewById(R.id.track_quality_text);

    	trackStructureGroup = (LinearLayout)findViewById(R.id.track_structure_group);
        trackStructureLabel = (TextView)findViewById(R.id.track_structure_label);        
        trackStructureLabel.setText(I18n.get("BIKE_TRACK_STRUCTURE"));
        trackStructureText = (TextView)findViewById(R.id.track_structure_text);

    	routeEnvironmentGroup = (LinearLayout)findViewById(R.id.route_environment_group);
        routeEnvironmentLabel = (TextView)findViewById(R.id.route_environment_label);        
        routeEnvironmentLabel.setText(I18n.get("BIKE_ROUTE_ENVIRONMENT"));
        
        routeEnvironmentText = (TextView)findViewById(R.id.route_environment_text);                        
        
        propertyIconContainer = (LinearLayout)findViewById(R.id.property_icon_container);
        
        disruptionGroup = (LinearLayout)findViewById(R.id.disruption_group);
        
        disruptionView = (WebView)findViewById(R.id.disruption_view);

        // Works together with the transparent body style in getDisruptionsHtml so the overlay's
        // own background shows through.
        disruptionView.setBackgroundColor(Color.TRANSPARENT);
        disruptionView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Do not allow access, do not even load the page.
                handler.cancel();
            }

            // Every link click is handed to the system as an ACTION_VIEW intent. Returning true
            // stops the WebView from navigating itself, even when no app can open the link and a
            // toast is shown instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Allow user to open external links
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                }
                catch (Exception ex) {
                    Toast.makeText(getContext(), I18n.get("ExternalLink.NotOpened"), Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });
    }

    /**
     * Refreshes every section from the currently selected trip event. It runs each time the
     * overlay comes to front, so views left from a previous event are removed or hidden first.
     */
    @Override
    public void onComingToFront() 
    {
    	super.onComingToFront();

    	// Read from GlobalDataManager rather than passed in, and used below without a null check,
    	// so it must be stored before the overlay is brought to front.
    	final TripEvent tripEvent = (TripEvent)GlobalDataManager.getInstance().getGlobalValue("SelectedTripEvent");

    	if (ticketButton != null) {
    		// Hidden first so that a button shown for an earlier event does not stay visible when
    		// the current event has no fares.
    		ticketButton.setVisibility(View.GONE);
	        if (tripEvent.getTickets() != null && tripEvent.getTickets().size() > 0) {

	            boolean anyFareAvailable = false;
	            // Tickets with a fare of zero or less don't count; the button appears only if at
	            // least one ticket has a positive fare.
	            for (Ticket t : tripEvent.getTickets()) {
	                if (t.getFare() > 0) {
	                    anyFareAvailable = true;
	                    break;
                    }
                }

                if (anyFareAvailable) {
	                ticketButton.setVisibility(View.VISIBLE);
	
	                ticketButton.setOnClickListener(new OnClickListener() {
	                    public void onClick(View v) {
	
	                        // The command carries the event under "TRIP_EVENT" and goes to the
	                        // overlay listener, which decides how the ticket list is shown.
	                        Command cmd = new Command("SHOW_TICKETLIST");
	
	                        cmd.setParameter("TRIP_EVENT", tripEvent);
	
	                        getOverlayListener().onCommandTriggered(TripEventDetailsOverlay.this, cmd);
	                    }
	                });
                }
	        }
    	}
    	
    	if (tripEventSummary != null) {
	    	tripEventSummary.removeAllViews();
	    	
	        // A new summary view is built on every call; the removeAllViews above keeps only one
	        // in the container.
	        TripEventView tev = new TripEventView(getContext(), R.layout.trip_event_summary_view);
	        tev.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        tev.setTripEvent(tripEvent);
	        
	        tripEventSummary.addView(tev);
    	}

        // Each row is shown only when the event itself has that attribute; see the TripEvent
        // overload of setDescriptionGroup.
        if (trackQualityText != null)
            setDescriptionGroup(tripEvent, "TRACK_SURFACE", trackQualityGroup, trackQualityText);
        if (trackStructureText != null)
            setDescriptionGroup(tripEvent, "BIKE_TRACK_STRUCTURE", trackStructureGroup, trackStructureText);
        if (routeEnvironmentText != null)
            setDescriptionGroup(tripEvent, "BIKE_ROUTE_ENVIRONMENT", routeEnvironmentGroup, routeEnvironmentText);

        if (propertyIconContainer != null) {
            propertyIconContainer.removeAllViews();

            // With a configured property list, an icon is looked up for each listed property the
            // event has. Without a list, only the route environment icon is tried.
            if (AppConfig.getInstance().TripEvents_ShowIconsForProperties != null) {
                for (String property : AppConfig.getInstance().TripEvents_ShowIconsForProperties) {

                    if (tripEvent.getAttributes().containsKey(property)) {
                        String s = tripEvent.getAttributes().get(property);

                        // The icon name is the property and its value joined by an underscore and
                        // lowercased, e.g. "BIKE_ROUTE_ENVIRONMENT" with value "Urban" gives
                        // "bike_route_environment_urban". A property with no matching bitmap adds
                        // nothing.
                        String iconName = (property + "_" + s).toLowerCase();
                        // An empty value leaves a trailing underscore; dropping it makes the name
                        // just the lowercased property.
                        if (iconName.endsWith("_")) {
                            // remove _ at the end
                            iconName = iconName.substring(0, iconName.length() - 1);
                        }

                        Bitmap b = ImageHelper.getBitmap(getContext(), iconName);
                        if (b != null) {
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                            param.gravity = Gravity.RIGHT;
                            ImageView iv = new ImageView(getContext());
                            iv.setLayoutParams(param);
                            iv.setPadding(2, 2, 2, 2);
                            iv.setImageBitmap(b);

                            propertyIconContainer.addView(iv);
                        }
                    }
                }
            } else {

                // Uses the same naming as the loop above but for one fixed property, and without
                // trimming a trailing underscore.
                String s = tripEvent.getAttributes().get("BIKE_ROUTE_ENVIRONMENT");
                if (s != null) {
                    Bitmap b = ImageHelper.getBitmap(getContext(), ("BIKE_ROUTE_ENVIRONMENT_" + s).toLowerCase());
                    if (b != null) {
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                        param.gravity = Gravity.RIGHT;
                        ImageView iv = new ImageView(getContext());
                        iv.setLayoutParams(param);
                        iv.setPadding(2, 2, 2, 2);
                        iv.setImageBitmap(b);

                        propertyIconContainer.addView(iv);
                    }
                }
            }
        }

        if (disruptionGroup != null) {
            // The disruption section is shown only when there is at least one note; otherwise the
            // whole group is hidden.
            if (tripEvent.getNotes() != null && tripEvent.getNotes().size() > 0) {
                disruptionGroup.setVisibility(View.VISIBLE);

                String html = getDisruptionsHtml(tripEvent);

                // The WebView decodes the HTML with the XML encoding configured for the active
                // profile's EFA key, falling back to "utf8" when none is set.
                String efaKey = ProfileManager.getInstance().getActiveEfaKey();
                String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
                if (encoding == null)
                    encoding = "utf8";

                // requestLayout and postInvalidate after loading let the group re-measure for the
                // new content.
                disruptionView.loadDataWithBaseURL("fake://hostname.com", html, "text/html", encoding, "");
                disruptionView.requestLayout();
                disruptionView.postInvalidate();
            }
            else
                disruptionGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Summarizes one attribute over all turn instructions of a partial trip. It counts how often
     * each value occurs, then writes the most frequent value and, if different, the least frequent
     * one as localized text. E.g. TRACK_SURFACE counts {A: 5, B: 2, C: 1} give the
     * "TRACK_SURFACE.Mostly" text with A, then ", " and the "TRACK_SURFACE.Some" text with C. B is
     * not mentioned.
     */
    protected void setDescriptionGroup (PartialTrip pt, String groupKey, LinearLayout group, TextView text)
    {
        HashMap<String,Integer> map = new HashMap<String, Integer>();

        for (TurnInstruction ti : pt.getTurnInstructions()) {
            if (ti.getAttributes().containsKey(groupKey)) {
                String v = ti.getAttributes().get(groupKey);

                if (!map.containsKey(v))
                    map.put(v, 1);
                else {
                    int count = map.get(v);
                    map.put(v, count + 1);
                }
            }
        }

        if (map.size() > 0)
        {
            group.setVisibility(View.VISIBLE);

            String most = null;
            int mostCount = Integer.MIN_VALUE;
            String least = null;
            int leastCount = Integer.MAX_VALUE;

            Iterator<String> iter = map.keySet().iterator();
            while(iter.hasNext()) {
                String current = iter.next();
                int c = map.get(current);

                // The strict comparisons keep the first value met on a tie. HashMap iteration
                // order is unspecified, so tied values can come out either way.
                if (c > mostCount) {
                    most = current;
                    mostCount = c;
                }

                if (c < leastCount) {
                    least = current;
                    leastCount = c;
                }
            }

            String desc = "";
            if (mostCount != Integer.MIN_VALUE)
                desc += I18n.get(groupKey + ".Mostly") + " " + I18n.get(groupKey + "." + most);
            // With only one distinct value, least equals most and the second part is left out,
            // leaving just the "Mostly" phrase.
            if (leastCount != Integer.MAX_VALUE && !least.equals(most))
                desc += ", " + I18n.get(groupKey + ".Some") + " " + I18n.get(groupKey + "." + least);

            text.setText(desc);
        }
        else {
            group.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the row with the localized text for groupKey + "." + the event's value, e.g.
     * TRACK_SURFACE with value X looks up "TRACK_SURFACE.X". Hides the row when the event has no
     * attributes or lacks the key.
     */
    protected void setDescriptionGroup (TripEvent tripEvent, String groupKey, LinearLayout group, TextView text)
    {
        if (tripEvent.getAttributes() != null && tripEvent.getAttributes().containsKey(groupKey)) {
            group.setVisibility(View.VISIBLE);

            String v = tripEvent.getAttributes().get(groupKey);
            text.setText(I18n.get(groupKey + "." + v));
        }
        else {
            group.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the three description rows from the first partial trip's turn instructions rather than
     * from the event's own attributes; the trip must contain at least one partial trip.
     */
    protected void setTripDescription(Trip trip)
    {
        PartialTrip pt = trip.getPartialTrip(0);

        setDescriptionGroup(pt, "TRACK_SURFACE", trackQualityGroup, trackQualityText);
        setDescriptionGroup(pt, "BIKE_TRACK_STRUCTURE", trackStructureGroup, trackStructureText);
        setDescriptionGroup(pt, "BIKE_ROUTE_ENVIRONMENT", routeEnvironmentGroup, routeEnvironmentText);
    }

}
