/*
 * Shows a routing panel whose fields mirror route state kept as GlobalDataManager global values
 * ("Origin", "Destination", "Via", "DateTime", "DepartureOrArrivalTime", "TripCategories"). Most
 * user actions are not handled here but become Command objects sent to the overlay listener, such
 * as CHANGE_ORIGIN, SEARCH_TRIPS and RESET_MAP, and the host does the editing and searching. The
 * panel refreshes its texts and category rows in onComingToFront, and saves each category's
 * checked state as a "Categories.<tag>" app preference. The locate-me path starts a
 * StopFinderRequest with this view as its listener, and the result arrives in onResponseReceived
 * or onAborted. init must finish first, because every later method uses the view fields and the
 * category list it sets up.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * RoutingPanel shows controls for the most frequently changed route settings like date/time, trip categories and origin/destination.
 * Use button <Constants>R.id.search_button</Constants> to start the search request
 * <p>
 *   Following components are supported:
 *   <Constants>R.id.swap_button</Constants>, <Constants>R.id.search_button</Constants>, <Constants>R.id.reset_button</Constants>, <Constants>R.id.routing_destination</Constants>,
 *   <Constants>R.id.routing_origin</Constants>, <Constants>R.id.date_time_picker</Constants>, <Constants>R.id.via_box</Constants>,  <Constants>R.id.category_toggle_container</Constants>
 * </p>
 */
public class RoutingPanelView extends OverlayView implements CompoundButton.OnCheckedChangeListener, IHttpListener {

    /**
     * Only display names are held here; the Odv objects behind them live in the global values, and
     * a touch on either field becomes a command instead of an edit.
     */
    private EditText originInput;
    private EditText destinationInput;
    /**
     * Stays null when the layout has no "date_time_picker" id, and onComingToFront and reset then
     * skip all date text handling.
     */
    private Button dateTime;
    private LinearLayout categoryToggleContainer;
    /**
     * Created with the constructing thread's Looper; the posted runnables below run the text
     * updates on that thread.
     */
    private Handler ui = new Handler();
    /**
     * Shared list read from the "TripCategories" global value, reloaded in onComingToFront; each
     * entry owns the checkbox view shown for it.
     */
    private ArrayList<TripCategoryMetaData> categories;
    private Button search;
    private ImageButton swap;
    private Button reset;
    /**
     * The via views are found by identifier lookup and stay null when the layout lacks them, which
     * is why every use of them is null-checked.
     */
    private RelativeLayout viaBox;
    private TextView viaLabel;
    private ImageView viaIcon;
    private ImageButton locateMeButton;


    public RoutingPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.routing_panel_view);
    }

    public RoutingPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.routing_panel_view);
    }

    public RoutingPanelView(Context context) {
        super(context);
        init(R.layout.routing_panel_view);
    }

    /**
     * Allows another layout, but init looks up routing_origin, my_location_button,
     * routing_destination, swap_button, category_toggle_container and search_button with no null
     * check, so that layout must contain them all.
     */
    public RoutingPanelView(Context context, int layoutID) {
        super(context);
        init(layoutID);
    }

    /**
     * Changes only the label and icon; the Odv itself is not stored here. The icon becomes the
     * clear image, and a tap on it then removes the via because the "Via" global value is present.
     */
    protected void addVia(Odv via){
        if (viaLabel!=null) viaLabel.setText("Via: "+via.getFullName());
        if (viaIcon!=null) {
            viaIcon.setImageResource(R.drawable.clear_text_input);
            viaIcon.requestLayout();
        }
    }

    @Override
    public String getLabel() {
        return I18n.get("Overlay.RoutingPanel");
    }

    /**
     * Inflation and addView must come before the findViewById calls, because those lookups only
     * search this view's children.
     */
    private void init(int layoutID){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
        // Inflated with a null root, so the root's XML layout parameters are not applied; the
        // match-width, wrap-height params above belong to this view itself.
        View v = li.inflate(layoutID, null);
        this.addView(v);

        // The list must already be in the global store when the view is built, since the search
        // click and the category rebuilds iterate it.
        categories = (ArrayList<TripCategoryMetaData>)GlobalDataManager.getInstance().getGlobalValue("TripCategories");

        originInput = (EditText)findViewById(R.id.routing_origin);
        // Returning true on ACTION_DOWN consumes the gesture, so the EditText never gets focus or
        // a keyboard and the host picks the origin instead; with no overlay listener it returns
        // false and normal editing happens.
        originInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getOverlayListener()!=null && event.getAction()==MotionEvent.ACTION_DOWN) {
                    getOverlayListener().onCommandTriggered(RoutingPanelView.this, new Command("CHANGE_ORIGIN"));
                    return true;
                }
                return false;
            }
        });

        locateMeButton = (ImageButton)findViewById(R.id.my_location_button);
        locateMeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOriginToCurrentPosition();
            }
        });

        destinationInput = (EditText)findViewById(R.id.routing_destination);
        destinationInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getOverlayListener()!=null && event.getAction()==MotionEvent.ACTION_DOWN) {
                    getOverlayListener().onCommandTriggered(RoutingPanelView.this, new Command("CHANGE_DESTINATION"));
                    return true;
                }
                return false;
            }
        });

        swap = (ImageButton)findViewById(R.id.swap_button);
        // Swaps only when both endpoints are set, and swaps the stored Odv values and the shown
        // texts together, so each field keeps matching its value (including the "CurrentLocation"
        // label); if either is missing, nothing changes.
        swap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Odv orig = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
                Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
                if (orig!=null && dest!=null) {
                    GlobalDataManager.getInstance().saveGlobalValue("Origin", dest);
                    GlobalDataManager.getInstance().saveGlobalValue("Destination", orig);
                    String origText = originInput.getText().toString();
                    String destText = destinationInput.getText().toString();
                    originInput.setText(destText);
                    destinationInput.setText(origText);
                }
            }
        });
        categoryToggleContainer = (LinearLayout)findViewById(R.id.category_toggle_container);

        // getIdentifier returns 0 for an unknown name, so layouts without a date picker leave
        // dateTime null.
        int resID = getResources().getIdentifier("date_time_picker", "id", getContext().getPackageName());
        if (resID>0) {
            dateTime = (Button)findViewById(resID);
            dateTime.setOnClickListener(new OnClickListener() {
                @Override
                    public void onClick(View v) {
                        Command cmd = new Command("SHOW_DATE_TIME_DIALOG");
                        getOverlayListener().onCommandTriggered(RoutingPanelView.this, cmd);
                }
            });

        }

        // initVia runs before resetSettings, which runs before initSettingsButton, so the settings
        // button label is read from the preferences just reset to their defaults.
        initVia();
        resetSettings();
        initSettingsButton();

        search = (Button)findViewById(R.id.search_button);
        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the list of categories to search. For a category with subcategories, each
                // active subcategory is added when the parent checkbox is checked, and the parent
                // itself is never added; for example, a checked parent with active A and inactive
                // B gives [A]. A category without subcategories is added when its own box is
                // checked. A category with no checkbox is skipped entirely.
                ArrayList<TripCategoryMetaData> selectedCategories = new ArrayList<TripCategoryMetaData>();
                for (TripCategoryMetaData tc : categories) {
                    if (tc.getSubCategories()!=null && tc.getSubCategories().size()>0) {
                        for (TripSubcategoryMetaData subTc : tc.getSubCategories()) {
                            if (tc.getCheckBox()!=null) {
                                subTc.setTripContainer(null);
                                if (tc.getCheckBox().isChecked() && subTc.isActive()) {
                                    selectedCategories.add(subTc);
                                }
                            }
                        }
                    }else{
                        if (tc.getCheckBox()!=null) {
                            if (tc.getCheckBox().isChecked())
                                selectedCategories.add(tc);
                            // The trip container is cleared for every category with a checkbox,
                            // checked or not.
                            tc.setTripContainer(null);
                        }
                    }
                }
                Command cmd = new Command("SEARCH_TRIPS");
                cmd.setParameter("TRIP_CATEGORY_LIST", selectedCategories);
                getOverlayListener().onCommandTriggered(RoutingPanelView.this, cmd);
            }
        });

        // The reset button is optional, unlike the search button above.
        reset = (Button)findViewById(R.id.reset_button);
        if (reset != null){
            reset.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    reset();
                }
            });
        }
    }

    /**
     * Shows a progress dialog that is hidden again in onResponseReceived, onAborted or
     * onUpdatesStopped. A known position with valid coordinates is looked up at once; otherwise
     * location listeners are started and the lookup runs when a position arrives.
     */
    protected void setOriginToCurrentPosition() {
        showProgressDialog(I18n.get("GPS.SearchingPosition"));
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if (current!=null && current.hasValidCoordinates()) {
            // This view is passed as the listener, so the match list arrives in
            // onResponseReceived, or onAborted if the request fails.
            StopFinderRequest sf = new StopFinderRequest(current.getCoordX(), current.getCoordY(), current.getLevel(), AppConfig.getInstance().Map_Name, true, this);
            sf.start();
        } else {
            GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
                @Override
                public void onUpdatesStopped(LocationErrors error) {
                    hideProgressDialog();
                    // Only a TIMEOUT shows a message; any other stop reason just hides the dialog
                    // without telling the user.
                    if (error == LocationErrors.TIMEOUT) {
                        Toast.makeText(getContext(), I18n.get("CurrentLocationUnavailable"), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onNewCurrentOdv(Odv current) {
                    // A new lookup starts for each position delivered here; whether more than one
                    // arrives is up to GlobalDataManager.
                    StopFinderRequest sf = new StopFinderRequest(current.getCoordX(), current.getCoordY(), current.getLevel(), AppConfig.getInstance().Map_Name, true, RoutingPanelView.this);
                    sf.start();
                }
            }, 30000L);
        }
    }

    /**
     * Called from init, reset and onComingToFront so the label follows the current profile
     * settings. A Button gets a click handler plus a label; an ImageButton, which is not a Button
     * subclass, only gets the click handler; any other view type is left alone.
     */
    protected void initSettingsButton() {
        int resID = getResources().getIdentifier("routing_settings_button", "id", getContext().getPackageName());
        if (resID>0) {
            final View settings = findViewById(resID);
            if (settings instanceof Button) {
                Button advancedSettingsButton = (Button) findViewById(resID);
                advancedSettingsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Command cmd = new Command("SHOW_ADVANCED_ROUTING_SETTINGS");
                        getOverlayListener().onCommandTriggered(RoutingPanelView.this, cmd);
                    }
                });

                // Whitespace-only changed-settings text counts as empty and shows the default
                // label instead.
                if (!ProfileManager.getInstance().getChangedSettingsText().trim().isEmpty()) {
                    advancedSettingsButton.setText(ProfileManager.getInstance().getChangedSettingsText());
                }else{
                    advancedSettingsButton.setText(getResources().getText(R.string.default_settings_label));
                }
            } else if (settings instanceof ImageButton){
                ImageButton advancedSettingsButton = (ImageButton)findViewById(resID);
                advancedSettingsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Command cmd = new Command("SHOW_ADVANCED_ROUTING_SETTINGS");
                        getOverlayListener().onCommandTriggered(RoutingPanelView.this, cmd);
                    }
                });
            }
        }
    }

    /**
     * The label and icon are only looked up when "via_box" exists. The method ends with removeVia,
     * so the panel starts in the add-via state and any stored "Via" value is cleared.
     */
    private void initVia(){
        int resID = getResources().getIdentifier("via_box", "id", getContext().getPackageName());
        if (resID>0) {
            viaBox = (RelativeLayout)findViewById(resID);
            resID = getResources().getIdentifier("via_label", "id", getContext().getPackageName());
            if (resID>0) {
                viaLabel = (TextView)findViewById(resID);
                viaLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getOverlayListener() != null) {
                            getOverlayListener().onCommandTriggered(RoutingPanelView.this, new Command("CHANGE_VIA"));
                        }
                    }
                });
            }
            resID = getResources().getIdentifier("via_icon", "id", getContext().getPackageName());
            if (resID>0) {
                viaIcon = (ImageView)findViewById(resID);
                // The icon toggles: with a via stored it removes it; without one it asks the host
                // to choose one, just like the label.
                viaIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (GlobalDataManager.getInstance().hasGlobalValue("Via")) {
                            GlobalDataManager.getInstance().removeGlobalValue("Via");
                            removeVia();
                        }else{
                            if (getOverlayListener() != null) {
                                getOverlayListener().onCommandTriggered(RoutingPanelView.this, new Command("CHANGE_VIA"));
                            }
                        }
                    }
                });
            }

            // When via is disabled in the config, the box is hidden even though the layout
            // contains it.
            if (AppConfig.getInstance().TripCalculation_ViaEnabled) {
                viaBox.setVisibility(VISIBLE);
            }else{
                viaBox.setVisibility(GONE);
            }

            removeVia();
        }
    }

    /**
     * Acts only on ToggleButton views and only updates a "Categories.<tag>" preference that
     * already exists, so it never creates new keys. onComingToFront registers it only on
     * checkboxes whose preference exists, after setting their tag to the category tag.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView instanceof ToggleButton) {
            if (ProfileManager.getInstance().hasAppPreference("Categories." + buttonView.getTag())) {
                ProfileManager.getInstance().setAppPreference("Categories." + buttonView.getTag(), String.valueOf(isChecked));
            }
        }
    }

    /**
     * Re-reads categories and route state from the global store each time, since other screens may
     * have changed them.
     */
    @Override
    public void onComingToFront() {
        super.onComingToFront();
        categories = (ArrayList<TripCategoryMetaData>)GlobalDataManager.getInstance().getGlobalValue("TripCategories");
        final Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
        if (origin!=null) {
            ui.post(new Runnable() {
                @Override
                public void run() {
                    // An origin of the current-position type shows the localized "CurrentLocation"
                    // text instead of its name.
                    if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
                        originInput.setText(I18n.get("CurrentLocation"));
                    else originInput.setText(origin.getFullName());
                }
            });
        }
        final Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
        if (dest!=null) {
            ui.post(new Runnable() {
                @Override
                public void run() {
                    destinationInput.setText(dest.getFullName());
                }
            });
        }
        // Via state is refreshed only when via is enabled; otherwise the via views are left as
        // they were.
        if (AppConfig.getInstance().TripCalculation_ViaEnabled) {
            Odv via = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
            if (via != null) {
                addVia(via);
            } else {
                removeVia();
            }
        }

        // Uses the stored DateTime or the current time, and the stored "DepartureOrArrivalTime" or
        // "dep"; only the value "arr" selects the Arrival label.
        if (dateTime!=null) {
            long dt = DateTimeHelper.now();
            if (GlobalDataManager.getInstance().hasGlobalValue("DateTime"))
                dt = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
            String depOrAr = "dep";
            if (GlobalDataManager.getInstance().hasGlobalValue("DepartureOrArrivalTime"))
                depOrAr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
            String s = (depOrAr.equals("arr"))?I18n.get("Arrival") + ": ":I18n.get("Departure") +":";
            dateTime.setText(s + " " + DateTimeHelper.getDateString(dt, null) + " " + DateTimeHelper.getTimeString(dt, null));
        }

        // Rows are rebuilt from scratch each time. Each checkbox is detached from its old row
        // first, because a View can have only one parent and adding it again would throw
        // IllegalStateException.
        categoryToggleContainer.removeAllViews();
        for (final TripCategoryMetaData tc : categories) {
            if (tc.getCheckBox()!=null) {
                if (tc.getCheckBox().getParent()!=null) {
                    ViewGroup parent = (ViewGroup)tc.getCheckBox().getParent();
                    parent.removeView(tc.getCheckBox());
                }
                // The saved checked state is restored only when a preference exists; without one
                // the checkbox keeps its current state and gets neither a tag nor this listener.
                if (ProfileManager.getInstance().hasAppPreference("Categories."+tc.getTag())) {
                    boolean isChecked = ProfileManager.getInstance().getAppPreference("Categories." + tc.getTag()).equals("true");
                    tc.getCheckBox().setChecked(isChecked);
                    tc.getCheckBox().setTag(tc.getTag());
                    tc.getCheckBox().setOnCheckedChangeListener(this);
                }
                // For a tag T and home region tag R, it checks for a drawable named lower-case T
                // followed by R, and if it exists sets the drawable named "checkbox_" followed by
                // that same name.
                if (getContext().getResources().getIdentifier(tc.getTag().toLowerCase()+tc.getHomeRegionTag(), "drawable", getContext().getPackageName())!=0)
                    tc.getCheckBox().setButtonDrawable(getContext().getResources().getIdentifier("checkbox_"+tc.getTag().toLowerCase()+tc.getHomeRegionTag(), "drawable", getContext().getPackageName()));

                // Every row gets the same weight, 0.1, so all rows get equal shares of the
                // container.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.1);
                String infService = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
                LinearLayout layout = (LinearLayout)li.inflate(R.layout.trip_category, null);
                ViewGroup checkBoxContainer = (ViewGroup)layout.findViewById(R.id.category_check_box_container);
                checkBoxContainer.addView(tc.getCheckBox());
                TextView catText = (TextView)layout.findViewById(R.id.category_text);
                catText.setText(tc.getLabel());
                // A tap anywhere on the row flips the checkbox and saves the new state right away.
                layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tc.getCheckBox().setChecked(!tc.getCheckBox().isChecked());
                        ProfileManager.getInstance().setAppPreference("Categories." + tc.getTag(), tc.getCheckBox().isChecked() ? "true" : "false");
                    }
                });
                layout.setLayoutParams(params);
                layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                categoryToggleContainer.addView(layout);
            }
        }
        // Refreshes the settings label in case the advanced settings changed while the panel was
        // hidden, then asks for a redraw.
        initSettingsButton();
        postInvalidate();
    }

    /**
     * Saves every checkbox's state, including ones without a prior preference, before the base
     * class handles going into the background.
     */
    @Override
    public void onGoingInBackground() {
        for (TripCategoryMetaData tc : categories) {
            if (tc.getCheckBox()!=null) {
                ProfileManager.getInstance().setAppPreference("Categories." + tc.getTag(), tc.getCheckBox().isChecked() ? "true" : "false");
            }
        }
        super.onGoingInBackground();
    }

    /**
     * Puts the label and icon back into the add state, clears the stored via, and sends REMOVE_VIA
     * to the host when a listener is set.
     */
    protected void removeVia(){
        if (viaLabel !=null){
            viaLabel.setText(I18n.get("AddVia"));
        }
        if (viaIcon!=null) {
            viaIcon.setImageResource(R.drawable.add_via);
            viaIcon.requestLayout();
        }
        GlobalDataManager.getInstance().removeGlobalValue("Via");
        if (getOverlayListener() != null) {
            Command cmd = new Command("REMOVE_VIA");
            getOverlayListener().onCommandTriggered(this, cmd);
        }
    }

    /**
     * Clears origin and destination, clears via only when the via box exists, sets the time back
     * to departure now, rebuilds the category rows with their reset states, sends RESET_MAP, and
     * finally restores the default routing settings.
     */
    private void reset(){
        if (originInput!=null){
            originInput.setText(null);
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
        }
        if (destinationInput!=null){
            destinationInput.setText(null);
            GlobalDataManager.getInstance().removeGlobalValue("Destination");
        }
        if (viaBox!=null){
            removeVia();
        }

        if (dateTime!=null) {
            GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
            long dt = DateTimeHelper.now();
            dateTime.setText(I18n.get("Departure")+": " + DateTimeHelper.getDateString(dt, null) + " " + DateTimeHelper.getTimeString(dt, null));
            // Removing the stored DateTime makes the next onComingToFront fall back to the current
            // time.
            GlobalDataManager.getInstance().removeGlobalValue("DateTime");
        }

        categoryToggleContainer.removeAllViews();
        for (final TripCategoryMetaData tc : categories) {
            if (tc.getCheckBox()!=null) {
                if (tc.getCheckBox().getParent()!=null) {
                    ViewGroup parent = (ViewGroup)tc.getCheckBox().getParent();
                    parent.removeView(tc.getCheckBox());
                }
                // A category stays checked after reset if its tag is "CycleOnly" (in any case) or
                // is listed in Settings_CheckedTripCategorysAfterReset; all others are unchecked.
                // For example, "CycleOnly" is checked even when that list is empty. Both results
                // are saved as preferences.
                if (!"CycleOnly".equalsIgnoreCase(tc.getTag()) && !AppConfig.getInstance().Settings_CheckedTripCategorysAfterReset.contains(tc.getTag())) {
                    tc.getCheckBox().setChecked(false);
                    ProfileManager.getInstance().setAppPreference("Categories." + tc.getTag(), "false");
                }else{
                    tc.getCheckBox().setChecked(true);
                    ProfileManager.getInstance().setAppPreference("Categories." + tc.getTag(), "true");
                }
                if (getContext().getResources().getIdentifier(tc.getTag().toLowerCase()+tc.getHomeRegionTag(), "drawable", getContext().getPackageName())!=0)
                    tc.getCheckBox().setButtonDrawable(getContext().getResources().getIdentifier("checkbox_"+tc.getTag().toLowerCase()+tc.getHomeRegionTag(), "drawable", getContext().getPackageName()));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.1);
                String infService = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
                LinearLayout layout = (LinearLayout)li.inflate(R.layout.trip_category, null);
                ViewGroup checkBoxContainer = (ViewGroup)layout.findViewById(R.id.category_check_box_container);
                checkBoxContainer.addView(tc.getCheckBox());
                TextView catText = (TextView)layout.findViewById(R.id.category_text);
                catText.setText(tc.getLabel());
                layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tc.getCheckBox().setChecked(!tc.getCheckBox().isChecked());
                        ProfileManager.getInstance().setAppPreference("Categories." + tc.getTag(), tc.getCheckBox().isChecked() ? "true" : "false");
                    }
                });
                layout.setLayoutParams(params);
                layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                categoryToggleContainer.addView(layout);
            }
        }
        // Sent after the rows are rebuilt and before the settings are reset, so the host clears
        // its map while the settings button label is refreshed last.
        Command cmd = new Command("RESET_MAP");
        getOverlayListener().onCommandTriggered(this, cmd);

        resetSettings();
        initSettingsButton();
    }


    /**
     * First removes from the current EFA preferences every key listed in the cycle-speed,
     * route-type or difficulty option lists, then writes each configured default.
     */
    private void resetSettings(){
        // Keys are taken from getAll() and removed one at a time, each with its own commit.
        Map<String, Object> map = (Map<String, Object>) ProfileManager.getInstance().getCurrentEfaPrefs().getAll();
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if (AppConfig.getInstance().Settings_CycleSpeedOptions.contains(entry.getKey()) && AppConfig.getInstance().Settings_CycleSpeedOptions.size()>0) {
               ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove(entry.getKey()).commit();
            }
            if (AppConfig.getInstance().Settings_RouteTypeOptions.contains(entry.getKey()) && AppConfig.getInstance().Settings_RouteTypeOptions.size()>0){
                ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove(entry.getKey()).commit();
            }
            if (AppConfig.getInstance().Settings_DifficultyOptions.contains(entry.getKey()) && AppConfig.getInstance().Settings_DifficultyOptions.size()>0){
                ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove(entry.getKey()).commit();
            }
        }

        // A default is written only when its index is within the option list. For example, index 1
        // with three speed options stores the option at position 1 as a key with value "1" and
        // saves "1" as CycleSpeedIndex. An index out of range writes nothing and leaves the saved
        // index untouched.
        if (CyclePlannerConfig.getInstance().CycleSpeed_DefaultSelectedIndex<AppConfig.getInstance().Settings_CycleSpeedOptions.size()) {
            String defaultValue = AppConfig.getInstance().Settings_CycleSpeedOptions.get(CyclePlannerConfig.getInstance().CycleSpeed_DefaultSelectedIndex);
            ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString(defaultValue, "1").commit();
            ProfileManager.getInstance().setAppPreference("CycleSpeedIndex", ""+CyclePlannerConfig.getInstance().CycleSpeed_DefaultSelectedIndex);
        }

        // With avoid-hills on, elevFac is stored as 0; otherwise any existing elevFac key is
        // removed, so nothing is stored.
        if (CyclePlannerConfig.getInstance().Settings_DefaultAvoidHills) {
            ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("elevFac", 0).commit();
        }else if (ProfileManager.getInstance().getCurrentEfaPrefs().contains("elevFac")){
            ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("elevFac").commit();
        }

        if (CyclePlannerConfig.getInstance().RouteType_DefaultSelectedIndex<AppConfig.getInstance().Settings_RouteTypeOptions.size()){
            String defaultValue = AppConfig.getInstance().Settings_RouteTypeOptions.get(CyclePlannerConfig.getInstance().RouteType_DefaultSelectedIndex);
            // A route-type option whose name contains "Macro" is stored as its own key set to
            // "true"; any other option is stored as the value of the "cycle_mode" key.
            if (defaultValue.contains("Macro")) {
                ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString(defaultValue, "true").commit();
            }else {
                ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString("cycle_mode", defaultValue).commit();
            }
            ProfileManager.getInstance().setAppPreference("RouteTypeIndex", ""+CyclePlannerConfig.getInstance().RouteType_DefaultSelectedIndex);
        }

        // Difficulty follows the same index guard, storing the chosen option as a key with value
        // "true".
        if (CyclePlannerConfig.getInstance().Difficulty_DefaultSelectedIndex<AppConfig.getInstance().Settings_DifficultyOptions.size()) {
            String defaultValue = AppConfig.getInstance().Settings_DifficultyOptions.get(CyclePlannerConfig.getInstance().Difficulty_DefaultSelectedIndex);
            ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString(defaultValue, "true").commit();
            ProfileManager.getInstance().setAppPreference("DifficultyIndex", ""+CyclePlannerConfig.getInstance().Difficulty_DefaultSelectedIndex);
        }
    }

    /**
     * Only stop finder requests are handled here: the progress dialog started by
     * setOriginToCurrentPosition is hidden and the location-unavailable message is shown.
     */
    @Override
    public void onAborted(HttpRequest request) {
        if (request instanceof StopFinderRequest) {
            hideProgressDialog();
            Toast.makeText(getContext(), I18n.get("CurrentLocationUnavailable"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Partial updates are ignored; only the final response or an abort changes the panel.
     */
    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    /**
     * The dialog is hidden at once, and the origin update is posted through the handler. The first
     * match becomes the origin, both as text and as the "Origin" global value; an empty match list
     * shows the location-unavailable message and leaves the origin unchanged.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        if (request instanceof StopFinderRequest) {
            hideProgressDialog();
            final StopFinderRequest sf = (StopFinderRequest)request;
            ui.post(new Runnable() {
                @Override
                public void run() {
                    if (sf.getPossibleMatches().size()>0) {
                        Odv odv = sf.getPossibleMatches().get(0);
                        originInput.setText(odv.getFullName());
                        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
                    } else {
                        Toast.makeText(getContext(), I18n.get("CurrentLocationUnavailable"), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
