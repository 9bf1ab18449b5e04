/*
 * Fills one detail row of a trip view from a TripEvent and chooses what to show from the event's
 * action. init resolves the row's child views by resource name once. displayContent then clears
 * the content layout, runs the first matching action branch, and passes the title, platform, line,
 * notes, reports, booking, date warning, realtime and stop or footpath summaries to private
 * helpers. Those helpers share contentDescriptionStringBuilder, which displayContent recreates
 * before any of them run and finally sets as the row's accessibility text. The expand arrows from
 * setPassedStopInformation and setMotInstructionsTitle share the showingMotInstructions flag and
 * report taps through clickListener.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.ui.views.CustomLineIconHelper;
import com.ixvatro.common.ui.views.CustomLineIconView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Sign;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Layout fields are found by name in init and stay null when the hosting layout has no view with
 * that id; displayContent null-checks most containers before making them visible.
 */
public class TripEventDetailView extends TripEventContentView {

    /**
     * Holds the tappable stop-count or footpath summary, filled by setPassedStopInformation,
     * setMotInstructionsTitle or setWalkDurationTitle and made visible only once it has children.
     */
    private LinearLayout motInstructionsLayout;
    /**
     * Receives the warning icon and the red date when a boarded vehicle departs on a different
     * calendar day than the requested one.
     */
    private LinearLayout anotherDayLayout;
    /**
     * Receives the customizer's booking-demand view and the link and phone booking buttons; it is
     * made visible only when non-empty.
     */
    private LinearLayout bookingLayout;

    /**
     * Wrapping container for the line badge or bold line name and the "towards" text of vehicle
     * events.
     */
    protected FlowLayout motDescriptionLayout;

    protected LinearLayout signDescriptionLayout;
    protected TextView motText;
    /**
     * View from the detail customizer that is appended to contentLayout after the action branches
     * run; only the ENTER_VEHICLE branch assigns it.
     */
    private View additionalNoteView;
    protected TextView destinationText;

    private LinearLayout contentLayout;
    private LinearLayout mainGroup;
    private ImageView actionIcon;
    /**
     * Holds the partial-trip ticket view; its presence is one of the conditions checked in
     * shouldShowPartialTripTickets.
     */
    private LinearLayout partialTripTicketLayout;

    /**
     * Title and platform views are used without null checks in displayContent, so the hosting
     * layout needs the location_text and platform_text ids.
     */
    protected TextView titleText;
    protected TextView platformText;
    /**
     * Realtime view appended last to contentLayout, taken from the customizer or from
     * standartRealTime; when it is null nothing is added.
     */
    private View customView;
    /**
     * Accumulates the spoken description of the row. It is recreated at the start of
     * displayContent, and most helpers append to it, so they must not run before it is created.
     */
    private StringBuilder contentDescriptionStringBuilder;
    private LinearLayout reportLayout;
    private LinearLayout noteLayout;


    /**
     * Records whether the child instructions of this row are expanded; it picks the starting arrow
     * in setMotInstructionsTitle and each tap on motInstructionsLayout flips it.
     */
    public boolean showingMotInstructions = false;

    @Override
    public void init(LinearLayout layout, Context context){
        super.init(layout, context);

        // Every view is looked up by name through getIdentifier, which returns 0 when the package
        // has no such id; the check then leaves the field null instead of calling findViewById
        // with an invalid id.
        int resID = layout.getResources().getIdentifier("content_layout", "id", context.getPackageName());
        if(resID > 0) {
            this.contentLayout = (LinearLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("main_group_layout", "id", context.getPackageName());
        if(resID > 0){
            this.mainGroup = (LinearLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("action", "id", context.getPackageName());
        if(resID > 0){
            this.actionIcon = (ImageView)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("location_text", "id", context.getPackageName());
        if(resID > 0) {
            this.titleText = (TextView)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("platform_text", "id", context.getPackageName());
        if(resID > 0) {
            this.platformText = (TextView)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("mot_description_layout", "id", context.getPackageName());
        if(resID > 0) {
            motDescriptionLayout = (FlowLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("sign_description_layout", "id", context.getPackageName());
        if(resID > 0) {
            signDescriptionLayout = (LinearLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("note_layout", "id", context.getPackageName());
        if(resID > 0){
            this.noteLayout = (LinearLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("report_layout", "id", context.getPackageName());
        if(resID > 0){
            this.reportLayout = (LinearLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("another_day_layout", "id", context.getPackageName());
        if(resID > 0){
            this.anotherDayLayout = (LinearLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("booking_layout", "id", context.getPackageName());
        if(resID > 0){
            this.bookingLayout = (LinearLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("mot_instruction_layout", "id", context.getPackageName());
        if(resID > 0){
            this.motInstructionsLayout = (LinearLayout)layout.findViewById(resID);
        }

        resID = layout.getResources().getIdentifier("partial_trip_ticket_layout", "id", context.getPackageName());
        if(resID > 0){
            this.partialTripTicketLayout = (LinearLayout)layout.findViewById(resID);
        }
    }

    /**
     * Rebuilds the row for one event. Only the first branch of the else-if chain whose test
     * matches runs, so the order matters: a first walk is caught before the turn-instruction test,
     * and a turn instruction whose action is WALK_ARRIVE falls through to the later branches. All
     * work happens inside the contentLayout null check, so a layout without content_layout gets no
     * title, listener or description.
     */
    @Override
    public void displayContent(final TripEvent tripEvent) {

        // Remove all
        if(this.contentLayout != null) {
            this.contentLayout.removeAllViews();
        }

        LayoutInflater li = LayoutInflater.from(context);

        // Collects the notes at or above the minimum alert priority; the size of this list decides
        // whether a single note can be shown inline.
        ArrayList<Note> notes =  Note.getNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY);

        boolean showNoteInline = false;

        // A note is shown inline only when exactly one note passes the priority filter and the
        // config does not force the generic more-information hint; with none, or with two or more,
        // showNoteInline stays false.
        if(notes != null && notes.size() == 1){
            Note note = notes.get(0);

            if(AppConfig.getInstance().TripEvents_Always_Show_MoreInformation_Option == true) {
                showNoteInline = false;
            } else {
                showNoteInline = true;
            }
        }

        // This must be created before any branch runs, because setTimeForContentDescription,
        // addNotes, addReports and standartRealTime all append to this builder.
        contentDescriptionStringBuilder = new StringBuilder();

        if(this.contentLayout != null) {
            // First event of the trip that is a walk. The description tells the user to walk to
            // this event's location, and any notes and a footpath summary follow.
            if(isFirstEvent(tripEvent) && tripEvent.getAction() == TripEvent.Action.WALK){
                // The title takes the predecessor's location name, which is where the walk begins,
                // so a predecessor must exist here.
                titleText.setText(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());
                setTimeForContentDescription(tripEvent);

                contentDescriptionStringBuilder.append(I18n.get("TripAction.WALK.WithLocation")).append(" ").append(tripEvent.getLocation().getFullNameWithoutPlatform());

                // Notes are added only when at least one passes the alert-priority filter; the
                // same guard appears in every branch that calls addNotes.
                if(Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)){
                    addNotes(tripEvent, showNoteInline);
                }

                if(tripEvent.hasChildEvents()){
                    setMotInstructionsTitle(tripEvent);
                }

            } else if(tripEvent.isTurnInstruction() && tripEvent.getAction() != TripEvent.Action.WALK_ARRIVE){
                // Turn instructions, other than WALK_ARRIVE, get a sentence title from
                // setTurnInstructionText and optional sign rows; this branch adds no time or other
                // text to the description.
                setTurnInstructionText(tripEvent);
                setSignDescription(tripEvent);
            } else if(tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP || tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_END || tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_START) {
                // Passed stops become a compact 35 dp row with the location name filling it,
                // centred vertically in the smaller secondary text size.
                if (mainGroup != null)
                    mainGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UIHelper.convertDpToPixelAsInt(35, context)));

                titleText.setText(tripEvent.getLocationText());
                setTimeForContentDescription(tripEvent);
                contentDescriptionStringBuilder.append(" ").append(tripEvent.getLocationText());

                LinearLayout.LayoutParams newParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
                newParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                newParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                newParams.gravity = Gravity.CENTER_VERTICAL;
                titleText.setLayoutParams(newParams);
                titleText.setGravity(Gravity.CENTER_VERTICAL);

                // getDimension already returns pixels, so the size is set with COMPLEX_UNIT_PX to
                // avoid scaling it a second time.
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

            } else if(isWalkAfterPT(tripEvent) || isWalkAfterWalk(tripEvent)) {

                // A walk that follows a vehicle ride or another walk. The row shows where the
                // previous leg ended, so the title, time and platform all come from the
                // predecessor rather than from this event.
                titleText.setText(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());

                setTimeForContentDescription(tripEvent.getPredecessor());

                if (isWalkAfterPT(tripEvent)) { // If predecessor is public transport
                    contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_get_out_vehicle));
                } else { // If predecessor is a walk
                    contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_arrival));
                }

                contentDescriptionStringBuilder.append(" ").append(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());

                // The platform is shown and spoken only when it is non-null and non-empty;
                // otherwise the platform view is hidden.
                if(tripEvent.getPredecessor().getLocation().getPlatformString() != null && !tripEvent.getPredecessor().getLocation().getPlatformString().isEmpty()){
                    platformText.setText(tripEvent.getPredecessor().getLocation().getPlatformString());
                    platformText.setVisibility(View.VISIBLE);
                    contentDescriptionStringBuilder.append(" ").append(tripEvent.getPredecessor().getLocation().getPlatformString());
                } else {
                    platformText.setVisibility(View.GONE);
                }

                // Exit vehicle (or arrival) description
                contentDescriptionStringBuilder.append(".");

                contentDescriptionStringBuilder.append(I18n.get("TripAction.WALK.WithLocation")).append(" ").append(tripEvent.getLocation().getFullNameWithoutPlatform());

                if(Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)){
                    addNotes(tripEvent, showNoteInline);
                }

                // A walk with child events gets the expandable footpath summary. Without children,
                // a plain duration line is added only when the duration is positive.
                if(tripEvent.hasChildEvents()){
                    setMotInstructionsTitle(tripEvent);
                } else if(tripEvent.getDuration() > 0){
                    setWalkDurationTitle(tripEvent);
                }

            } else if(tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE){
                // Exit events speak the name without the platform and show the platform only on
                // screen.
                titleText.setText(tripEvent.getLocation().getFullNameWithoutPlatform());
                setTimeForContentDescription(tripEvent);
                contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_get_out_vehicle)).append(" ").append(tripEvent.getLocation().getFullNameWithoutPlatform());
                if(tripEvent.getLocation().getPlatformString() != null && !tripEvent.getLocation().getPlatformString().isEmpty()){
                    platformText.setText(tripEvent.getLocation().getPlatformString());
                    platformText.setVisibility(View.VISIBLE);
                } else {
                    platformText.setVisibility(View.GONE);
                }

                // The realtime view for an exit comes only from the customizer; there is no
                // standartRealTime fallback in this branch.
                if(AppConfig.getInstance().TripEvents_DetailCustomizer != null) {
                    customView = AppConfig.getInstance().TripEvents_DetailCustomizer.customRealtimeView(tripEvent, context);
                }

            } else if(tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_97){
                // The title, line and stop summary for connection info 97 come from
                // setConnectionInfo97Details; apart from notes, nothing is added to the spoken
                // description here.
                setConnectionInfo97Details(tripEvent);

                if(Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)){
                    addNotes(tripEvent, showNoteInline);
                }

            } else if(tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_98){
                titleText.setText(tripEvent.getLocation().getFullNameWithoutPlatform());
                // The explanation for the 98 case is an optional string resource; when the app
                // lacks it, the platform view keeps whatever visibility it already had.
                int resID = context.getResources().getIdentifier("Connection_info_98_description", "string", context.getPackageName());
                if(resID > 0){
                    platformText.setText(resID);
                    platformText.setVisibility(View.VISIBLE);
                }

                if(Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)){
                    addNotes(tripEvent, showNoteInline);
                }

            } else if(tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE){
                // Boarding a vehicle. The description is built in order: location and platform,
                // the boarding phrase, then line name and "towards" text. Text from notes,
                // reports, the planned time and the date prefix from setTimeForContentDescription
                // is added around it.
                titleText.setText(tripEvent.getLocation().getFullNameWithoutPlatform());
                setTimeForContentDescription(tripEvent);

                if(tripEvent.getLocation().getPlatformString() != null && !tripEvent.getLocation().getPlatformString().isEmpty()){
                    platformText.setText(tripEvent.getLocation().getPlatformString());
                    platformText.setVisibility(View.VISIBLE);
                    contentDescriptionStringBuilder.append(tripEvent.getLocation().getFullNameWithoutPlatform() + " " + tripEvent.getLocation().getPlatformString());
                } else {
                    platformText.setVisibility(View.GONE);
                    contentDescriptionStringBuilder.append(tripEvent.getLocation().getFullNameWithoutPlatform());
                }

                contentDescriptionStringBuilder.append(".").append(context.getString(R.string.accessibility_get_in_vehicle)).append(".");

                // Sets the lineName with the correct formatting depending on the line name
                if(CustomLineIconHelper.hasCustomLineIconInformation(tripEvent.getLineName())) {
                    // Lines with custom icon information get a badge view 25 dp high, and other
                    // lines get bold text with the display line name; both paths put the line name
                    // into the description.
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, UIHelper.convertDpToPixelAsInt(25, context));
                    CustomLineIconView view = CustomLineIconHelper.getCustomLineIcon(tripEvent.getLineName(), context);
                    view.setContentDescription(tripEvent.getLineName());
                    view.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), UIHelper.convertDpToPixelAsInt(3, context), 0);
                    this.motDescriptionLayout.addView(view, lp);
                    contentDescriptionStringBuilder.append(tripEvent.getLineName()).append(" ");
                } else {
                    motText = new TextView(context);
                    motText.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), UIHelper.convertDpToPixelAsInt(8, context), 0);
                    motText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    motText.setText(tripEvent.getDisplayLineName());
                    motText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
                    this.motDescriptionLayout.addView(motText);
                    contentDescriptionStringBuilder.append(tripEvent.getDisplayLineName()).append(" ");
                }

                // Direction text is skipped for IT events and when the event has no towards text.
                if(!tripEvent.isITEvent() && tripEvent.getTowardsText() != null){
                    destinationText = new TextView(context);
                    destinationText.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), 0, 0);
                    String towardsText = I18n.get("towards") + " " + tripEvent.getTowardsText();
                    destinationText.setText(towardsText);
                    destinationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
                    this.motDescriptionLayout.addView(destinationText);
                    contentDescriptionStringBuilder.append(towardsText).append(".");
                }

                // The partial-trip ticket view comes from the ticketing customizer and is added
                // only when the customizer returns a view.
                if(shouldShowPartialTripTickets(tripEvent)){
                    View partialTripTicketView = AppConfig.getInstance().Ticketing_Customizer.showPartialTripTicketsInDetails(context, tripEvent);
                    if(partialTripTicketView != null){
                        partialTripTicketLayout.addView(partialTripTicketView);
                        partialTripTicketLayout.setVisibility(View.VISIBLE);
                    }
                }

                if(Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)){
                    addNotes(tripEvent, showNoteInline);
                }

                // Reports are added only when the list is non-null and non-empty.
                if(tripEvent.getReports() != null && tripEvent.getReports().size() > 0){
                    addReports(tripEvent);
                }

                // The customizer's extra note view is stored here but is attached to contentLayout
                // only after all branches finish.
                if(AppConfig.getInstance().TripEvents_DetailCustomizer != null) {
                    additionalNoteView = AppConfig.getInstance().TripEvents_DetailCustomizer.additionalNoteview(tripEvent, context);
                }

                // The customizer's booking-demand view enters bookingLayout before addBookingInfo
                // runs. The phone note row that addBookingInfo later inserts at index 0 still ends
                // up above it.
                if(AppConfig.getInstance().TripEvents_DetailCustomizer != null){
                    View view = AppConfig.getInstance().TripEvents_DetailCustomizer.customBookingDemandView(tripEvent, context);
                    if(view != null){
                        bookingLayout.addView(view);
                    }
                }

                // The requested time is the global "DateTime" value, or the current time when that
                // value is absent or not positive; setTimeForContentDescription applies the same
                // rule.
                Long requestedTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
                if (requestedTime == null || requestedTime <= 0) requestedTime = System.currentTimeMillis();

                String requestedDate = DateTimeHelper.getDateString(requestedTime, context.getString(R.string.dateformat), false);
                String eventDate = DateTimeHelper.getDateString(tripEvent.getTime(), context.getString(R.string.dateformat), false);

                // Both times are formatted with the app date format and compared as strings, so
                // only the calendar day counts. A departure later on the requested day gives equal
                // strings and no warning, while one on the next day differs and adds the icon and
                // red date. A negative event time skips the check. The padding of 40 here is in
                // raw pixels, not converted from dp.
                if (tripEvent.getTime() >= 0 && !requestedDate.equals(eventDate)) {
                    anotherDayLayout.setPadding(0, 40, 0, 40);
                    ImageView warningImg = new ImageView(context);
                    // Uses the optional app drawable for the warning and falls back to the
                    // library's realtime_notify.
                    int resID = context.getResources().getIdentifier("different_date_warning", "drawable", context.getPackageName());
                    if (resID > 0) {
                        warningImg.setImageResource(resID);
                    } else {
                        warningImg.setImageResource(R.drawable.realtime_notify);
                    }
                    warningImg.setPadding(0, 0, 20, 0);
                    anotherDayLayout.addView(warningImg);

                    // Format date
                    String dateString = new SimpleDateFormat("dd.MM.yyyy").format(new Date(tripEvent.getTime()));
                    // The displayed date uses the fixed day.month.year pattern, independent of
                    // R.string.dateformat, which is used only for the comparison.
                    TextView dateText = new TextView(context);
                    dateText.setText(dateString);
                    dateText.setTextColor(Color.RED);
                    anotherDayLayout.addView(dateText);
                }
                // Java's && binds tighter than ||, so addBookingInfo runs when booking info
                // exists, or when call-booking links are enabled and the event has notes.
                if (tripEvent.getBookingInfo() != null || AppConfig.getInstance().TripEvents_ShowCallBookingLink && tripEvent.getNotes() != null) {
                    addBookingInfo(tripEvent, li);
                }

                // The customizer's realtime view takes precedence. Only without a customizer and
                // with display type "Standard", in any letter case, is the built-in planned-time
                // view used; otherwise customView keeps its current value.
                if(AppConfig.getInstance().TripEvents_DetailCustomizer != null) {
                    customView = AppConfig.getInstance().TripEvents_DetailCustomizer.customRealtimeView(tripEvent, context);
                } else if("Standard".equalsIgnoreCase(AppConfig.getInstance().TripEvents_DisplayType)){
                    customView = standartRealTime(tripEvent);
                }

                // Adds the expandable stop-count row; it does nothing when the event has no child
                // events.
                setPassedStopInformation(tripEvent);

            } else if(this.isWalkBeforeReachDestination(tripEvent) || isPTBeforeReachDestination(tripEvent)) {
                // Last leg before the destination. As in the walk-after branches, the row
                // describes where the predecessor ends, but the time comes from this event, and a
                // realtime view is built for the predecessor only when that leg was public
                // transport.
                titleText.setText(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());
                setTimeForContentDescription(tripEvent);
                if(this.isPTBeforeReachDestination(tripEvent)){
                    contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_get_out_vehicle));
                } else {
                    contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_arrival));
                }

                contentDescriptionStringBuilder.append(" ").append(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());
                if(tripEvent.getPredecessor().getLocation().getPlatformString() != null && !tripEvent.getPredecessor().getLocation().getPlatformString().isEmpty()){
                    platformText.setText(tripEvent.getPredecessor().getLocation().getPlatformString());
                    platformText.setVisibility(View.VISIBLE);
                    contentDescriptionStringBuilder.append(" ").append(tripEvent.getPredecessor().getLocation().getPlatformString());
                } else {
                    platformText.setVisibility(View.GONE);
                }

                if(this.isPTBeforeReachDestination(tripEvent)) {
                    if(AppConfig.getInstance().TripEvents_DetailCustomizer != null) {
                        customView = AppConfig.getInstance().TripEvents_DetailCustomizer.customRealtimeView(tripEvent.getPredecessor(), context);
                    } else if("Standard".equalsIgnoreCase(AppConfig.getInstance().TripEvents_DisplayType)){
                        customView = standartRealTime(tripEvent.getPredecessor());
                    }
                }
            }

            // Containers are made visible only when helpers added children; empty ones keep the
            // visibility they already have.
            if(motDescriptionLayout != null && motDescriptionLayout.getChildCount() > 0){
                motDescriptionLayout.setVisibility(View.VISIBLE);
            }
            if(noteLayout != null && noteLayout.getChildCount() > 0){
                noteLayout.setVisibility(View.VISIBLE);
            }

            if(reportLayout != null && reportLayout.getChildCount() > 0){
                reportLayout.setVisibility(View.VISIBLE);
            }

            if(anotherDayLayout != null && anotherDayLayout.getChildCount() > 0){
                anotherDayLayout.setVisibility(View.VISIBLE);
            }
            if(bookingLayout != null && bookingLayout.getChildCount() > 0){
               bookingLayout.setVisibility(View.VISIBLE);
            }

            // The order of addition sets the order on screen: the customizer's note view first,
            // then the realtime view.
            if(additionalNoteView != null) {
                this.contentLayout.addView(additionalNoteView);
            }

            if(customView != null){
                this.contentLayout.addView(customView);
            }

            if(motInstructionsLayout != null && motInstructionsLayout.getChildCount() > 0){
                motInstructionsLayout.setVisibility(View.VISIBLE);
            }

            // The navigation icon is set only for turn instructions, and only when
            // getNavigationIcon returns a bitmap.
            if(actionIcon != null && tripEvent.isTurnInstruction()){
                Bitmap actionBitmap = getNavigationIcon(tripEvent);
                if(actionBitmap != null) {
                    actionIcon.setImageBitmap(actionBitmap);
                    actionIcon.setVisibility(View.VISIBLE);
                }
            }

            // Taps on a REACHED_DESTINATION row are reported for its predecessor, while every
            // other row reports itself; nothing happens while no click listener is set.
            this.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null) {
                        if(tripEvent.getAction() == TripEvent.Action.REACHED_DESTINATION){
                            clickListener.eventDetailClicked(tripEvent.getPredecessor());
                        } else {
                            clickListener.eventDetailClicked(tripEvent);
                        }
                    }
                }
            });

            // The assembled text becomes the row's accessibility description; a branch that
            // appended nothing leaves it empty.
            this.layout.setContentDescription(contentDescriptionStringBuilder.toString());
        }
    }

    /**
     * Appends the event date, only when its day differs from the requested day, and then its time,
     * each followed by a period. A time of -1 means unknown, so the predecessor's time is spoken
     * instead; the date check is skipped in that case because it needs a non-negative time.
     * Another day gives "dd.MM.yyyy." before the time, while the same day gives just the time.
     */
    private void setTimeForContentDescription(TripEvent tripEvent) {

        Long requestedTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (requestedTime == null || requestedTime <= 0) requestedTime = System.currentTimeMillis();

        String requestedDate = DateTimeHelper.getDateString(requestedTime, context.getString(R.string.dateformat), false);
        String eventDate = DateTimeHelper.getDateString(tripEvent.getTime(), context.getString(R.string.dateformat), false);

        if (tripEvent.getTime() >= 0 && !requestedDate.equals(eventDate)) {
            // Format date
            String dateString = new SimpleDateFormat("dd.MM.yyyy").format(new Date(tripEvent.getTime()));
            contentDescriptionStringBuilder.append(dateString).append(".");
        }

        long timeToDescribe = tripEvent.getTime();
        if(timeToDescribe == -1){
            timeToDescribe = tripEvent.getPredecessor().getTime();
        }

        String timeStr = DateTimeHelper.getTimeString(timeToDescribe, true, context.getString(R.string.timeformat));
        contentDescriptionStringBuilder.append(timeStr).append(".");
    }

    /**
     * All four conditions must hold: the layout exists, partial trip fare information is enabled,
     * no partial-trip ticket key is configured, and the event carries at least one ticket.
     */
    private boolean shouldShowPartialTripTickets(TripEvent tripEvent) {
        return partialTripTicketLayout != null && AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation
                && AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey == null
                && tripEvent.getTickets().size() > 0;
    }

    /**
     * Adds up to two booking buttons: an online link when booking info exists, and one phone
     * button for the first note that isCallBookingNote accepts. Both inflate the optional
     * trip_detail_booking_button layout and need its booking_button_title view; when either
     * resource is missing that button is left out, though the phone note text itself is still
     * added.
     */
    private void addBookingInfo(final TripEvent tripEvent, LayoutInflater li) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView bookingTextView;
        int resID;

        resID = context.getResources().getIdentifier("trip_detail_booking_button" , "layout", context.getPackageName());

        if (tripEvent.getBookingInfo() != null && resID > 0) {

            View bookingLinkLayout = li.inflate(resID, bookingLayout, false);
            bookingTextView = null;

            resID = context.getResources().getIdentifier("booking_button_title" , "id", context.getPackageName());

            if(resID > 0){
                bookingTextView = (TextView)bookingLinkLayout.findViewById(resID);
            }

            if(bookingTextView != null) {
                bookingTextView.setText(I18n.get("BookingRequired"));
                bookingTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The booking link is opened with ACTION_VIEW, so the system chooses the
                        // app that handles it.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tripEvent.getBookingInfo().getBookingLink()));
                        context.startActivity(myIntent);
                    }
                });

                bookingLayout.addView(bookingLinkLayout, params);
            }
        }

        if (AppConfig.getInstance().TripEvents_ShowCallBookingLink && tripEvent.getNotes() != null) {
            for (int i = 0; i < tripEvent.getNotes().size(); i++) {
                if (this.isCallBookingNote(tripEvent.getNotes().get(i))) {
                    String phoneNr = "";
                    // The number starts right after "Tel.", which is four characters. Digits,
                    // slashes and spaces are copied, parentheses and colons are skipped, and any
                    // other character ends it. For example, " (0123) 45/67 more" yields " 0123
                    // 45/67 ".
                    int index = tripEvent.getNotes().get(i).getHeader().indexOf("Tel.") + 4;
                    String note = tripEvent.getNotes().get(i).getHeader().substring(index);
                    for (int x = 0; x < note.length(); x++) {
                        if (Character.isDigit(note.charAt(x)) || note.charAt(x) == '/' || note.charAt(x) == ' ') {
                            phoneNr += note.charAt(x);
                        } else if (note.charAt(x) == '(' || note.charAt(x) == ')' || note.charAt(x) == ':') {
                            // skipped, but the number continues
                        } else {
                            break;
                        }

                    }

                    // A top margin of 5 dp separates the phone button when bookingLayout already
                    // has a child, such as the link button.
                    if (bookingLayout.getChildCount() > 0) {
                        params.setMargins(0, UIHelper.convertDpToPixelAsInt(5, context), 0, 0);
                    }

                    View layout = null;

                    resID = context.getResources().getIdentifier("trip_detail_booking_button" , "layout", context.getPackageName());

                    if(resID > 0){
                        layout = li.inflate(resID, bookingLayout, false);
                    }

                    bookingTextView = null;

                    resID = context.getResources().getIdentifier("booking_button_title" , "id", context.getPackageName());

                    if(resID > 0 && layout != null){
                        bookingTextView = (TextView)layout.findViewById(resID);
                    }

                    if(bookingTextView != null) {
                        bookingTextView.setText(I18n.get("BookingRequiredPhone"));

                        final String phoneNrButton = phoneNr;
                        bookingTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_DIAL only opens the dialer with the number filled in;
                                // placing the call is left to the user.
                                Intent call = new Intent(Intent.ACTION_DIAL);
                                call.setData(Uri.parse("tel:" + phoneNrButton));
                                context.startActivity(call);
                            }
                        });
                    }

                    // Add Note
                    bookingLayout.addView(generateNoteDescriptionView(tripEvent.getNotes().get(i)), 0);

                    // The note row was inserted at index 0, above the other booking children, and
                    // the phone button goes at the end.
                    if(bookingTextView != null) {
                        bookingLayout.addView(layout, params);
                    }

                    // Stops after the first matching note, so at most one phone button is created.
                    break;
                }
            }
        }
    }

    /**
     * Shows the community-report hint. An icon is added only if the bitmap exists, followed by the
     * most important report's description with its first referenced note on a second line, or a
     * generic warning when no report is picked. The text is also spoken.
     */
    private void addReports(TripEvent tripEvent) {
        ImageView reportIcon = new ImageView(context);
        reportIcon.setPadding(0, 0, UIHelper.convertDpToPixelAsInt(5, context), 0);
        Bitmap b = ImageHelper.getBitmap(context, "community_disruption");
        if (b != null) {
            reportIcon.setImageBitmap(b);
            this.reportLayout.addView(reportIcon);
        }

        TextView reportText = new TextView(context);
        // Long report texts are cut after two lines with an ellipsis.
        reportText.setEllipsize(TextUtils.TruncateAt.END);
        reportText.setMaxLines(2);
        reportText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

        String hintsText = I18n.get("CommunityReportsAvailableWarning");
        Report worst = tripEvent.getMostImportantReport();
        if (worst != null) {
            hintsText = worst.getViewDescription();
            if (worst.getReferencedNotes().size() != 0) {
                hintsText += "\n" + worst.getReferencedNotes().get(0);
            }
        }

        reportText.setText(hintsText);
        this.reportLayout.addView(reportText);
        this.reportLayout.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), 0, UIHelper.convertDpToPixelAsInt(5, context));

        contentDescriptionStringBuilder.append(hintsText).append(".");
    }

    /**
     * Adds the note hint unless showNoteInline, call-booking links and isCallBookingNote on the
     * event's first note all hold; in that case the note reaches the user through addBookingInfo
     * instead. The first note is read from the unfiltered note list.
     */
    private void addNotes(final TripEvent tripEvent, boolean showNoteInline) {
        if (!showNoteInline || !AppConfig.getInstance().TripEvents_ShowCallBookingLink || !isCallBookingNote(tripEvent.getNotes().get(0))) {

            int resID = layout.getResources().getIdentifier("trip_note_layout_background", "color", context.getPackageName());
            if(resID > 0) {
                this.noteLayout.setBackgroundColor(context.getResources().getColor(resID));
            }

            // The icon falls back from a priority-specific drawable, network_disruption_ plus the
            // lower-cased priority, to network_disruption and then to realtime_notify.
            Bitmap b = null;
            Note n = Note.getMostImportantNote(tripEvent.getNotes());
            if (n != null && n.getPriority() != null) {
                b = ImageHelper.getBitmap(context, "network_disruption_" + n.getPriority().toLowerCase());
            }

            if (b == null) {
                b = ImageHelper.getBitmap(context, "network_disruption");
                if (b == null) {
                    b = ImageHelper.getBitmap(context, "realtime_notify");
                }
            }

            ImageView noteIcon = new ImageView(context);
            noteIcon.setPadding(0, 0, UIHelper.convertDpToPixelAsInt(5, context), 0);
            noteIcon.setImageBitmap(b);

            this.noteLayout.addView(noteIcon);

            TextView noteText = new TextView(context);

            // A customizer note colour of 0 counts as unset, so the default text colour stays.
            if(AppConfig.getInstance().TripEvents_DetailCustomizer != null && AppConfig.getInstance().TripEvents_DetailCustomizer.noteTextColor != 0){
                noteText.setTextColor(AppConfig.getInstance().TripEvents_DetailCustomizer.noteTextColor);
            }

            noteText.setEllipsize(TextUtils.TruncateAt.END);
            noteText.setMaxLines(2);

            noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

            String hintsText = I18n.get("HintsAvailableWarning");
            // In inline mode the header of the most important note is shown, or the first note's
            // header when none is picked; otherwise the generic hint text stays.
            if (showNoteInline) {
                Note note;
                if (n != null) {
                    note = n;
                } else {
                    note = tripEvent.getNotes().get(0);
                }
                // Html.fromHtml turns the header into plain text, and the replacements then handle
                // escaped angle brackets, CDATA markers, double slashes and paragraph tags still
                // left in it.
                hintsText = Html.fromHtml(note.getHeader()).toString().trim().replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "").replaceAll("//", "").replaceAll("&szlig;", "\u00ef\u00bf\u00bd").replaceAll("<p>", "");
            } else {
                // The generic hint is a single short line, so it is centred against the icon.
                this.noteLayout.setGravity(Gravity.CENTER_VERTICAL);
            }

            noteText.setText(hintsText);
            this.noteLayout.addView(noteText);
            this.noteLayout.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), 0, UIHelper.convertDpToPixelAsInt(5, context));

            contentDescriptionStringBuilder.append(hintsText).append(".");
        }
    }

    /**
     * The last test matches any text containing "Tel.", so that marker alone is enough for a note
     * to count as a phone booking note.
     */
    private boolean isCallBookingNote(Note note) {
        return note.getText().matches(".*Tel. 0.*/.*") || note.getText().matches(".*Tel. \\(0.*\\).*") || note.getText().contains("Tel.");
    }

    // System message view generator
    private View generateNoteDescriptionView(@NonNull Note n) {
        // Builds a standalone horizontal note row with the same icon fallback and header cleanup
        // as addNotes, but with no line limit and without touching the description builder.
        LinearLayout noteTextLayout = new LinearLayout(context);
        noteTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        Bitmap b = null;
        if(n.getPriority() != null) {
            b = ImageHelper.getBitmap(context, "network_disruption_" + n.getPriority().toLowerCase());
        }

        if (b == null) {
            b = ImageHelper.getBitmap(context, "network_disruption");
            if (b == null) {
                b = ImageHelper.getBitmap(context, "realtime_notify");
            }
        }
        ImageView noteIcon = new ImageView(context);
        noteIcon.setPadding(0, 0, UIHelper.convertDpToPixelAsInt(5, context), 0);
        noteIcon.setImageBitmap(b);
        noteTextLayout.addView(noteIcon);
        TextView noteText = new TextView(context);
        noteText.setEllipsize(TextUtils.TruncateAt.END);
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
        String hintsText = Html.fromHtml(n.getHeader()).toString().trim().replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "").replaceAll("//", "").replaceAll("&szlig;", "\u00ef\u00bf\u00bd").replaceAll("<p>", "");

        noteText.setText(hintsText);
        noteTextLayout.addView(noteText);
        noteTextLayout.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), 0, UIHelper.convertDpToPixelAsInt(5, context));
        return noteTextLayout;
    }

    /**
     * Returns a planned-time hint only when the event has a known time, is realtime monitored, and
     * its planned time differs from its current time. For example, planned 10:00 against realtime
     * 10:04 gives the icon and the PlannedTime label with "10:00". In every other case it returns
     * null and displayContent adds nothing.
     */
    private View standartRealTime(TripEvent tripEvent){

        LinearLayout contentLayout = null;

        if (tripEvent.getTime() != -1 &&  tripEvent.isRealtimeMonitored() && tripEvent.getPlannedTime() != tripEvent.getTime()) {
            contentLayout = new LinearLayout(context);

            ImageView realtimeIcon = new ImageView(context);
            realtimeIcon.setImageBitmap(ImageHelper.getBitmap(context, "realtime_notify"));

            realtimeIcon.setPadding(0,0, UIHelper.convertDpToPixelAsInt(2, context),0);
            contentLayout.addView(realtimeIcon);

            TextView realtimeText = new TextView(context);
            realtimeText.setEllipsize(TextUtils.TruncateAt.END);

            realtimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
            // The planned time is formatted with the app time format, and the same text is also
            // spoken.
            String plannedTime = DateTimeHelper.getTimeString(tripEvent.getPlannedTime(), true, context.getString(R.string.timeformat));
            String plannedTimeText = I18n.get("PlannedTime");

            plannedTimeText += " " + plannedTime;

            realtimeText.setText(plannedTimeText);
            contentLayout.addView(realtimeText);

            contentDescriptionStringBuilder.append(plannedTimeText).append(".");
        }

        return contentLayout;
    }

    /**
     * Adds the collapsible stop-count row for a vehicle leg, only when the event has child events;
     * motInstructionsLayout must exist in that case.
     */
    protected void setPassedStopInformation(final TripEvent tripEvent) {
        if(tripEvent.hasChildEvents()){

            final ArrayList<TripEvent> childEvents = tripEvent.getChildEvents();
            motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);

            final ImageView arrow = new ImageView(context);
            arrow.setPadding(0, 0, UIHelper.convertDpToPixelAsInt(3, context), 0);

            // Unlike setMotInstructionsTitle, the arrow here always starts as more_arrow_vec
            // whatever showingMotInstructions holds, and it is added only when that drawable
            // exists.
            int resID = context.getResources().getIdentifier("more_arrow_vec", "drawable", context.getPackageName());
            if(resID > 0){
                arrow.setImageResource(resID);
                motInstructionsLayout.addView(arrow);
            }

            // The ride duration is the successor's time minus this event's time; a
            // CONNECTION_INFO_97 successor uses its location's real time instead. Without a
            // successor it stays -1 and no duration is shown.
            long duration = -1;
            if(tripEvent.getSuccessor() != null) {
                if(tripEvent.getSuccessor().getAction() == TripEvent.Action.CONNECTION_INFO_97){
                    duration = tripEvent.getSuccessor().getLocation().getRealTime() - tripEvent.getTime();
                } else {
                    duration = tripEvent.getSuccessor().getTime() - tripEvent.getTime();
                }
            }

            TextView motInstructionsText = new TextView(context);
            motInstructionsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

            StringBuilder sb2 = new StringBuilder();
            // Counts one more stop than there are child events, so three child events give text
            // starting with "4", the stops label and a comma.
            sb2.append(childEvents.size() + 1);
            sb2.append(" ").append(context.getResources().getString(R.string.stops)).append(",");

            if(duration > 0){
                sb2.append(" ");

                // The duration style comes from config: bare numbers, or the duration string,
                // optionally in parentheses.
                if(AppConfig.getInstance().TripView_ShowDurationWithJustNumbers){
                    String durationString = DateTimeHelper.getDurationStringJustNumbers(duration);
                    sb2.append(durationString);
                } else {

                    String durationString = DateTimeHelper.getDurationString(duration, false);
                    if(AppConfig.getInstance().TripView_ShowDurationParenthesis){
                        sb2.append("(" + durationString + ")");
                    } else {
                        sb2.append(durationString);
                    }
                }
            }

            motInstructionsText.setText(sb2.toString());

            motInstructionsLayout.addView(motInstructionsText);
            motInstructionsLayout.setPadding(0, UIHelper.convertDpToPixelAsInt(10, context), 0, UIHelper.convertDpToPixelAsInt(10, context));

            // Each tap flips showingMotInstructions, swaps the arrow between the more and less
            // drawables, and reports the event through clickListener.motInstructionsClicked.
            motInstructionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(showingMotInstructions == true){
                        int resID = context.getResources().getIdentifier("more_arrow_vec", "drawable", context.getPackageName());
                        arrow.setImageResource(resID);
                        showingMotInstructions = false;
                    } else {
                        int resID = context.getResources().getIdentifier("less_arrow_vec", "drawable", context.getPackageName());
                        arrow.setImageResource(resID);
                        showingMotInstructions = true;
                    }
                    clickListener.motInstructionsClicked(tripEvent);
                }
            });
        }
    }

    /**
     * Connection info 97 row: location title, an optional "from here as" string, line badge or
     * long line name, towards text and the stop summary. Unlike ENTER_VEHICLE, it appends nothing
     * to the description.
     */
    protected void setConnectionInfo97Details(TripEvent tripEvent) {

        titleText.setText(tripEvent.getLocation().getFullNameWithoutPlatform());

        int resID = context.getResources().getIdentifier("connection_97_from_here_as", "string", context.getPackageName());
        if(resID > 0){
            platformText.setText(resID);
            platformText.setVisibility(View.VISIBLE);
        }

                // Sets the lineName with the correct formatting depending on the line name
        if(CustomLineIconHelper.hasCustomLineIconInformation(tripEvent.getLineName())) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, UIHelper.convertDpToPixelAsInt(25, context));
            CustomLineIconView view = CustomLineIconHelper.getCustomLineIcon(tripEvent.getLineName(), context);
            view.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), UIHelper.convertDpToPixelAsInt(3, context), 0);
            this.motDescriptionLayout.addView(view, lp);
        } else {
            motText = new TextView(context);
            motText.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), UIHelper.convertDpToPixelAsInt(3, context), 0);
            motText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // This uses the long line name, while the ENTER_VEHICLE branch uses the display line
            // name.
            motText.setText(tripEvent.getLongLineName());
            motText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
            this.motDescriptionLayout.addView(motText);
        }

        if(!tripEvent.isITEvent() && tripEvent.getTowardsText() != null){
            destinationText = new TextView(context);
            String sb = I18n.get("towards") + " " + tripEvent.getTowardsText();
            destinationText.setText(sb);
            destinationText.setPadding(UIHelper.convertDpToPixelAsInt(5, context), UIHelper.convertDpToPixelAsInt(5, context), 0, 0);
            destinationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
            this.motDescriptionLayout.addView(destinationText);
        }

        setPassedStopInformation(tripEvent);
    }

    /**
     * Builds the turn-instruction title. Without a predecessor it is the action name plus the
     * location. With one, the predecessor's distance fills the <Distance> and <Text> placeholders
     * of the companion template: 250 m gives "250" in metric, and with App_UnitOfLength "ft" the
     * miles template gets 0.16. A distance of 0 drops the template and keeps just the action name.
     * CUSTOM actions skip the location because getActionName already returns it.
     */
    private void setTurnInstructionText(TripEvent tripEvent) {
        StringBuilder sb = new StringBuilder();
        if(tripEvent.getPredecessor() == null){
            sb.append(this.getActionName(tripEvent.getActionName(), tripEvent.getMot(), tripEvent));

            if(tripEvent.getAction() != TripEvent.Action.CUSTOM) {
                sb.append(" ").append(tripEvent.getLocationText());
            }

        } else {
            String template = I18n.get("TripAction.Companion.Template");

            int distance = tripEvent.getPredecessor().getDistance();

            if (distance > 0) {
                if("ft".equals(AppConfig.getInstance().App_UnitOfLength)){
                    template = I18n.get("TripAction.Companion.Template.Miles");
                    DecimalFormat df = new DecimalFormat("0.00");
                    template = template.replace("<Distance>", "" + df.format(this.convertMetersToMiles(distance)));
                    template = template.replace("<Text>", this.getActionName(tripEvent.getActionName(), tripEvent.getMot(), tripEvent));
                } else {
                    template = template.replace("<Distance>", distance + "");
                    template = template.replace("<Text>", this.getActionName(tripEvent.getActionName(), tripEvent.getMot(), tripEvent));
                }
            } else {
                template = this.getActionName(tripEvent.getActionName(), tripEvent.getMot(), tripEvent);
            }

            sb.append(template);

            if(tripEvent.getAction() != TripEvent.Action.CUSTOM) {
                sb.append(" ").append(tripEvent.getLocationText());
            }
        }

        titleText.setText(sb.toString());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
    }

    /**
     * Adds one row per sign: the follow-direction string with %text% replaced by the quoted sign
     * text, plus a 24 dp icon when the sign has a URL. Tapping such a row opens a dialog that
     * loads the same URL again into a larger image view. Nothing changes when the layout is
     * missing or the event has no signs.
     */
    private void setSignDescription(final TripEvent event) {

        if(signDescriptionLayout != null && event.getSigns() != null && event.getSigns().size() != 0){
            signDescriptionLayout.removeAllViews();
            for (final Sign curSign : event.getSigns()){

                LinearLayout signLayout = new LinearLayout(this.context);
                signLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView instructionTextView = new TextView(context);

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.weight = 8.0f;
                int padding = UIHelper.convertDpToPixelAsInt(3, this.context);
                instructionTextView.setPadding(padding, padding, padding, padding);
                instructionTextView.setLayoutParams(textParams);

                // The quotes are added around the sign text here, so the string resource supplies
                // only the surrounding wording.
                String instructionText = this.context.getString(R.string.sign_follow_direction_template).replace("%text%", "\"" + curSign.getText() + "\"");

                instructionTextView.setText(instructionText);
                signLayout.addView(instructionTextView);

                if(curSign.getUrl() != null && curSign.getUrl().length() > 0) {

                    int dp = UIHelper.convertDpToPixelAsInt(24.0f, this.context);
                    final ImageView signIcon = new ImageView(this.context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp, dp);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    params.setMargins(0, padding, padding, padding);
                    signIcon.setLayoutParams(params);
                    signIcon.requestLayout();

                    // The icon is loaded asynchronously, so the row is shown at once and the image
                    // appears later.
                    UIHelper.loadBitmapAsynchronously(signIcon, curSign.getUrl());

                    signLayout.addView(signIcon);

                    signLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = new Dialog(context);
                            ImageView bigSignImage = new ImageView(context);

                            UIHelper.loadBitmapAsynchronously(bigSignImage, curSign.getUrl());

                            dialog.setContentView(bigSignImage);
                            dialog.show();
                        }
                    });

                }

                signDescriptionLayout.addView(signLayout);
            }
            signDescriptionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the expandable footpath summary for walks with child events. A distance of 120 with a
     * positive duration gives the Footpath label, ": 120 ", the Meters label, a comma and the
     * duration. With distance 0 the colon is dropped, giving the label, a space and the duration.
     */
    private void setMotInstructionsTitle(final TripEvent tripEvent) {
        motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);
        motInstructionsLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout firstRowLayout = new LinearLayout(context);
        firstRowLayout.setGravity(Gravity.CENTER_VERTICAL);
        firstRowLayout.setOrientation(LinearLayout.HORIZONTAL);

        final ImageView arrow = new ImageView(context);
        arrow.setPadding(0, 0, UIHelper.convertDpToPixelAsInt(3, context), 0);

        int resID = context.getResources().getIdentifier("more_arrow_vec", "drawable", context.getPackageName());
        // The starting arrow follows the current expanded state, so rebuilding the row keeps the
        // arrow consistent with showingMotInstructions.
        if(showingMotInstructions){
            resID = context.getResources().getIdentifier("less_arrow_vec", "drawable", context.getPackageName());
        }

        if(resID > 0){
            arrow.setImageResource(resID);
            firstRowLayout.addView(arrow);
        }

        TextView motInstructionsText = new TextView(context);
        motInstructionsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

        final StringBuilder sb2 = new StringBuilder();
        sb2.append(I18n.get("Footpath"));

        int distance = tripEvent.getDistance();

        if(distance > 0) {
            if("ft".equals(AppConfig.getInstance().App_UnitOfLength)){
                DecimalFormat df = new DecimalFormat("0.00");
                sb2.append(": ").append(df.format(this.convertMetersToMiles(distance))).append(" ").append(I18n.get("Miles"));
            } else {
                sb2.append(": ").append(distance).append(" ").append(I18n.get("Meters"));
            }
        }

        // A non-positive duration adds nothing, so a walk with neither distance nor duration shows
        // just the Footpath label.
        long duration = tripEvent.getDuration();
        if(duration > 0) {
            if(distance > 0) {
                sb2.append(",");
            }
            sb2.append(" ");

            if(AppConfig.getInstance().TripView_ShowDurationWithJustNumbers){
                String durationString = DateTimeHelper.getDurationStringJustNumbers(duration);
                sb2.append(durationString);
            } else {

                String durationString = DateTimeHelper.getDurationString(duration, false);
                if(AppConfig.getInstance().TripView_ShowDurationParenthesis){
                    sb2.append("(").append(durationString).append(")");
                } else {
                    sb2.append(durationString);
                }
            }
        }

        final String textToShow = sb2.toString();
        motInstructionsText.setText(textToShow);

        firstRowLayout.addView(motInstructionsText);

        motInstructionsLayout.addView(firstRowLayout);

        // For an interchange walk, the wait is the gap between predecessor and successor minus the
        // walk's own duration: 12 minutes between them with 5 minutes of walking leaves 7. Only a
        // positive wait adds the line.
        if(isInterchangeWalk(tripEvent)){
            TextView waitText = new TextView(context);
            waitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

            StringBuilder sb = new StringBuilder();
            sb.append(I18n.get("TripAction.WAIT")).append(": ");
            long waitDuration = tripEvent.getSuccessor().getTime() - tripEvent.getPredecessor().getTime() - tripEvent.getDuration();
            if(waitDuration > 0) {
                if(AppConfig.getInstance().TripView_ShowDurationParenthesis){
                    sb.append("(").append(DateTimeHelper.getDurationString(waitDuration, false)).append(")");
                } else {
                    sb.append(DateTimeHelper.getDurationString(waitDuration, false));
                }
                waitText.setText(sb.toString());
                motInstructionsLayout.addView(waitText);
            }
        }

        motInstructionsLayout.setPadding(0, UIHelper.convertDpToPixelAsInt(10, context), 0, UIHelper.convertDpToPixelAsInt(10, context));
        motInstructionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingMotInstructions == true){
                    int resID = context.getResources().getIdentifier("more_arrow_vec", "drawable", context.getPackageName());
                    arrow.setImageResource(resID);
                    showingMotInstructions = false;
                } else {
                    int resID = context.getResources().getIdentifier("less_arrow_vec", "drawable", context.getPackageName());
                    arrow.setImageResource(resID);
                    showingMotInstructions = true;
                }
                clickListener.motInstructionsClicked(tripEvent);
            }
        });
    }

    /**
     * Non-expandable footpath line for a walk without child events. It always prints the duration
     * after ": ", so displayContent calls it only for a positive duration, and it sets no arrow or
     * click listener.
     */
    private void setWalkDurationTitle(final TripEvent tripEvent) {
        motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);
        motInstructionsLayout.setOrientation(LinearLayout.VERTICAL);

        TextView motInstructionsText = new TextView(context);
        motInstructionsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

        StringBuilder sb2 = new StringBuilder();
        sb2.append(I18n.get("Footpath")).append(": ");

        if(AppConfig.getInstance().TripView_ShowDurationWithJustNumbers){
            String duration = DateTimeHelper.getDurationStringJustNumbers(tripEvent.getDuration());
            sb2.append(duration);
        } else {

            String duration = DateTimeHelper.getDurationString(tripEvent.getDuration(), false);
            if(AppConfig.getInstance().TripView_ShowDurationParenthesis){
                sb2.append("(").append(duration).append(")");
            } else {
                sb2.append(duration);
            }
        }

        motInstructionsText.setText(sb2.toString());
        motInstructionsLayout.addView(motInstructionsText);

        if(isInterchangeWalk(tripEvent)){
            TextView waitText = new TextView(context);
            waitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

            StringBuilder sb = new StringBuilder();
            sb.append(I18n.get("TripAction.WAIT")).append(": ");
            long waitDuration = tripEvent.getSuccessor().getTime() - tripEvent.getPredecessor().getTime() - tripEvent.getDuration();
            if(waitDuration > 0) {

                if(AppConfig.getInstance().TripView_ShowDurationParenthesis){
                    sb.append("(").append(DateTimeHelper.getDurationString(waitDuration, false)).append(")");
                } else {
                    sb.append(DateTimeHelper.getDurationString(waitDuration, false));
                }
                waitText.setText(sb.toString());
                motInstructionsLayout.addView(waitText);
            }
        }

        motInstructionsLayout.setPadding(0, UIHelper.convertDpToPixelAsInt(10, context), 0, UIHelper.convertDpToPixelAsInt(10, context));
    }

    /**
     * Resolves the localized action text, and the first match wins: the mot-specific key with
     * ".WithLocation" when the location has a non-empty name, then the mot-specific plain key, the
     * generic ".WithLocation" key, CONNECTION_INFO_98 with the platform appended, and finally the
     * generic key. Mot 2 and action X try "TripAction.2.X.WithLocation" first. Any result longer
     * than one character gets a lower-case first letter so it fits inside templates; CUSTOM
     * returns the location text unchanged.
     */
    protected String
    getActionName(String action, int mot, TripEvent te) {
        String actionName;
        if(TripEvent.Action.CUSTOM.name().equals(action)){
            actionName = te.getLocationText();
        } else {
            String key = "TripAction." + mot + "." + action;
            if(I18n.has(key + ".WithLocation") && te.getLocation() != null && te.getLocation().getName() != null && te.getLocation().getName().length() > 0){
                actionName = I18n.get(key + ".WithLocation");
            } else if(I18n.has(key)) {
                actionName = I18n.get(key);
            } else {
                key = "TripAction." + action;
                if(I18n.has(key + ".WithLocation") && te.getLocation() != null && te.getLocation().getName() != null && te.getLocation().getName().length() > 0){
                    actionName = I18n.get(key + ".WithLocation");
                } else if(key.equals("TripAction.CONNECTION_INFO_98") && te != null && te.getLocation() != null && te.getLocation().getPlatformString() != null){
                    actionName = I18n.get(key) + " " + te.getLocation().getPlatformString();
                } else {
                    actionName = I18n.get(key);
                }
            }

            if(actionName.length() > 1){
                actionName = actionName.substring(0, 1).toLowerCase() + actionName.substring(1);
            }
        }

        return actionName;
    }

    /**
     * Converts through feet, using 3.2808399 feet per meter and 5280 feet per mile: 1609 m gives
     * about 0.9998, shown as "1.00". Any result under 0.01, such as 10 m at about 0.0062, is
     * raised to 0.01, so a short distance never shows as 0.00.
     */
    public double convertMetersToMiles(double distance){
        double miles = ((distance * 3.2808399) / 5280);
        // min. distance to show is 0.01miles.
        if(miles < 0.01){
            miles = 0.01;
        }
        return miles;
    }
}
