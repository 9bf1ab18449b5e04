/*
 * Builds the ticket-holder input for one ticketing custom option: a clickable row that shows "me"
 * by default, plus a gender spinner, a name field and a birth-date button, each created only when
 * the app config's ticket-holder selection contains TITLE, NAME or BIRTHDATE. These extra controls
 * stay hidden until the user picks another person. currentState and currentBirthDate hold the
 * choice, and every edit ends in updateCustomOption. That method reports one of three things to
 * the listener: an empty string for me, null while the other person's data is incomplete, or a
 * "name#gender#birthdate" string. setPredefinedValue takes such a string, splits it on '#' and
 * restores each part into its control.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class MentzTicketingTicketHolderCustomOptionView extends MentzTicketingCustomOptionView implements View.OnClickListener {

    private TextView meText;
    private EditText ticketHolderName;
    private Spinner genderSpinner;
    private Button birthDateButton;
    private DatePickerDialog birthDatePickerDialog;

    /**
     * Maps each localized spinner label to the "female" or "male" code written into the value.
     * LinkedHashMap keeps insertion order, so female is position 0 and male is position 1, which
     * switchToOtherPersonState relies on when it turns a code back into a spinner index.
     */
    private LinkedHashMap<String, String> genderSpinnerValues;

    /**
     * Holds STATE_ME or STATE_OTHER; updateCustomOption checks it first to decide whether an empty
     * string is reported.
     */
    private int currentState;
    /**
     * Null means no birth date counts yet; in other-person state with BIRTHDATE configured,
     * switchToOtherPersonState presets it to today or to the restored date.
     */
    private Date currentBirthDate;

    private static final int STATE_ME = 0;
    private static final int STATE_OTHER = 1;

    public MentzTicketingTicketHolderCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context,customOption,listener);
        // Starts in me state, so the first updateCustomOption reports an empty string until
        // another person is picked.
        currentState = STATE_ME;
    }

    @Override
    public View getLabelView() {
        // Returns no separate label view; the label text sits inside the clickable row that init
        // builds.
        return null;
    }

    @Override
    protected void init() {
        // Builds a vertical stack: first the clickable row (label, bold "me" text and arrow),
        // whose click opens the chooser in onClick, then only the optional controls the config
        // asks for, each added as GONE until switchToOtherPersonState shows it.
        setOrientation(VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setLayoutParams(params);
        buttonLayout.setOrientation(HORIZONTAL);
        buttonLayout.setOnClickListener(this);
        addView(buttonLayout);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.weight = 1.0f;
        params1.gravity = Gravity.FILL_HORIZONTAL;
        TextView label = new TextView(getContext());
        label.setText(R.string.mentzticketing_ticketHolder_label);
        label.setLayoutParams(params1);
        buttonLayout.addView(label);
        meText = new TextView(getContext());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_VERTICAL;
        params2.setMargins(0, 0, 24, 0);
        meText.setLayoutParams(params2);
        meText.setText(R.string.mentzticketing_ticketHolder_me);
        meText.setTextColor(Color.BLACK);
        meText.setTypeface(Typeface.DEFAULT_BOLD);

        buttonLayout.addView(meText);
        ImageView arrow = new ImageView(getContext());
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.gravity = Gravity.CENTER_VERTICAL;
        params3.setMargins(0, 0, 10, 0);
        arrow.setLayoutParams(params3);
        // The arrow drawable is looked up by name at runtime in the app's own package rather than
        // by a compile-time resource id.
        arrow.setImageResource(getContext().getResources().getIdentifier("arrow_right_dark_vec", "drawable", getContext().getPackageName()));
        buttonLayout.addView(arrow);
        if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("TITLE")) {
            params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params3.setMargins(0, 24, 0, 0);
            // Filled only once; the keys come from string resources, so they are exactly the texts
            // the spinner shows.
            if (genderSpinnerValues == null) {
                genderSpinnerValues = new LinkedHashMap<String, String>();
                genderSpinnerValues.put(getContext().getResources().getString(R.string.mentzticketing_title_female), "female");
                genderSpinnerValues.put(getContext().getResources().getString(R.string.mentzticketing_title_male), "male");
            }
            genderSpinner = new Spinner(getContext());
            genderSpinner.setVisibility(GONE);
            genderSpinner.setLayoutParams(params3);
            ArrayList<String> values = new ArrayList<String>();
            for (String s : genderSpinnerValues.keySet()) {
                values.add(s);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            genderSpinner.setAdapter(adapter);
            // Every selection change re-reports the value, so a new title is reflected at once.
            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateCustomOption();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            addView(genderSpinner);
        }
        if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("NAME")) {
            params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ticketHolderName = new EditText(getContext());
            ticketHolderName.setVisibility(GONE);
            ticketHolderName.setHint(R.string.mentzticketing_ticketholder_name_hint);
            ticketHolderName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            ticketHolderName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit re-reports; emptying the name makes the other-person value fall
                    // back to null.
                    updateCustomOption();
                }
            });
            ticketHolderName.setLayoutParams(params3);
            addView(ticketHolderName);
        }
        if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("BIRTHDATE")) {
            // The picker and button start at today's date, but currentBirthDate stays null until a
            // date is set or switchToOtherPersonState presets it.
            final Calendar cal = Calendar.getInstance();
            birthDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    setBirthdate(year, monthOfYear, dayOfMonth);
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            birthDateButton = new Button(getContext());
            birthDateButton.setLayoutParams(params3);
            birthDateButton.setVisibility(GONE);
            String text = getContext().getResources().getString(R.string.mentzticketing_ticketHolder_birthdate);
            String dateTime = DateFormat.getDateInstance().format(cal.getTime());
            // "{$}" in the resource string is the placeholder that is replaced by the date in the
            // default locale's date format.
            text = text.replace("{$}", dateTime);
            birthDateButton.setText(text);
            birthDateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows whichever dialog instance is current; switchToOtherPersonState
                    // replaces it so the picker opens on the restored or current date.
                    birthDatePickerDialog.show();
                }
            });
            addView(birthDateButton);
        }
    }

    /**
     * monthOfYear is zero-based, as DatePicker and Calendar use it, so (1990, 4, 17) means 17 May
     * 1990. Calendar.set changes only year, month and day, so the time of day stays the current
     * time. The method then relabels the button and re-reports the value.
     */
    private void setBirthdate(int year, int monthOfYear, int day) {
        Calendar date = Calendar.getInstance();
        date.set(year, monthOfYear, day);
        currentBirthDate = date.getTime();
        String text = getContext().getResources().getString(R.string.mentzticketing_ticketHolder_birthdate);
        String dateTime = DateFormat.getDateInstance().format(date.getTime());
        text = text.replace("{$}", dateTime);
        birthDateButton.setText(text);
        updateCustomOption();
    }

    /**
     * Chooses among three results. Me state gives an empty string. In other state without
     * BIRTHDATE configured, a complete value needs only a non-empty name, or no name field at all.
     * With BIRTHDATE configured, it also needs currentBirthDate. Otherwise value stays null, which
     * marks the input as incomplete.
     */
    private void updateCustomOption() {
        boolean fillValue = false;
        String value = null;
        if (currentState == STATE_ME) {
            value = "";
        }
        else if (!AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("BIRTHDATE") && currentState == STATE_OTHER && (ticketHolderName == null || !"".equals(ticketHolderName.getText().toString()))) {
            fillValue = true;
        }
        else if (currentBirthDate != null && (currentState != STATE_OTHER || ticketHolderName == null || !"".equals(ticketHolderName.getText().toString()))) {
            fillValue = true;
        }
        if (fillValue) {
            // '#' is stripped from the name because it separates the fields. For example, name
            // "A#nna" with female selected and BIRTHDATE configured gives "Anna#female#" followed
            // by the date in the ticketing format. Without TITLE the middle field stays empty, as
            // in "Anna##".
            value = ticketHolderName != null ? ticketHolderName.getText().toString().replace("#","") : "";
            value += "#";
            if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("TITLE")) {
                value += genderSpinnerValues.get(genderSpinner.getSelectedItem().toString());
            }
            value += "#";
            if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("BIRTHDATE")) {
                // currentBirthDate is non-null here whenever BIRTHDATE is configured, because that
                // case only sets fillValue through the branch that checks it.
                value += MentzTicketingManager.getTicketingSystemDateFormat().format(currentBirthDate);
            }
        }
        if (listener != null) {
            // The listener gets the option's name with the value; null is passed through as well.
            listener.onValueChanged(customOption.getName(), value);
        }
    }

    @Override
    public void setPredefinedValue(String value) {
        // Any predefined value switches to other-person state, even an empty one. The update
        // afterwards reports the value once currentBirthDate has been restored, which the update
        // inside switchToOtherPersonState runs too early to see.
        switchToOtherPersonState(value);
        updateCustomOption();
    }

    @Override
    public void onClick(View v) {
        // Runs only for the row click and builds a fresh two-button chooser each time.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setPadding(16, 16, 16, 16);
        rootView.setOrientation(LinearLayout.VERTICAL);
        Button meButton = new Button(getContext());
        meButton.setText(R.string.mentzticketing_ticketHolder_me);
        rootView.addView(meButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button otherButton = new Button(getContext());
        otherButton.setText(R.string.mentzticketing_ticketHolder_other);
        rootView.addView(otherButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        builder.setTitle(R.string.mentzticketing_ticketHolder_label);
        builder.setView(rootView);
        final AlertDialog dialog = builder.create();
        meButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToMeState();
            }
        });
        otherButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToOtherPersonState(null);
                // The name field is focused and the keyboard is opened after the dialog dismisses.
                // This only happens when the NAME field is configured.
                if (ticketHolderName == null) {
                    return;
                }
                ticketHolderName.setFocusableInTouchMode(true);
                ticketHolderName.clearFocus();
                ticketHolderName.requestFocusFromTouch();
                if (getContext() instanceof Activity) {
                    // The input method service is fetched from the Activity, so the keyboard is
                    // only requested when the context is one.
                    final Activity act = (Activity)getContext();
                    ticketHolderName.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager lManager = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(ticketHolderName, 0);
                    }
                });
                }

            }
        });
        dialog.show();
    }

    /**
     * value is a '#'-joined string such as "Anna#female#…", or null when the user chose "other" in
     * the dialog.
     */
    private void switchToOtherPersonState(String value) {
        currentState = STATE_OTHER;
        String[] splitValue = null;
        if (value != null) {
            // String.split drops trailing empty parts, so "Anna##" yields one element; the length
            // checks below then skip the gender and date steps.
            splitValue = value.split("#");
        }
        // The date is cleared and the value reported before the controls are filled, so this
        // intermediate report never sees a birth date.
        currentBirthDate = null;
        updateCustomOption();
        meText.setVisibility(GONE);
        if (genderSpinner != null) {
            // For example, "Max#male#…" matches the second map value and selects index 1; an
            // unknown code leaves the spinner's selection unchanged.
            if (splitValue != null && splitValue.length > 1 && genderSpinnerValues.containsValue(splitValue[1])) {
                int index = -1;
                int i = 0;
                for (String v : genderSpinnerValues.values()) {
                    if (v.equals(splitValue[1])) {
                        index = i;
                    }
                    i++;
                }
                if (index > -1) {
                    genderSpinner.setSelection(index);
                }
            }
            genderSpinner.setVisibility(VISIBLE);
        }
        if (ticketHolderName != null) {
            if (splitValue != null) {
                // setText fires the TextWatcher, which re-reports while currentBirthDate is still
                // null.
                ticketHolderName.setText(splitValue[0]);
            }
            ticketHolderName.setVisibility(VISIBLE);
        }
        if (birthDateButton != null && birthDatePickerDialog != null) {
            Calendar cal = Calendar.getInstance();
            if (splitValue != null && splitValue.length > 2) {
                try {
                    SimpleDateFormat dateFormat = MentzTicketingManager.getTicketingSystemDateFormat();
                    // The parse result itself is unused; after parsing, the formatter's calendar
                    // holds the parsed fields, and it is cloned so cal is not tied to the
                    // formatter's own Calendar object.
                    dateFormat.parse(splitValue[2]);
                    cal = (Calendar)dateFormat.getCalendar().clone();
                }
                catch (ParseException ex) {
                    //do nothing -> cal stays as it is
                }
            }
            birthDateButton.setVisibility(VISIBLE);
            String text = getContext().getResources().getString(R.string.mentzticketing_ticketHolder_birthdate);
            String dateTime = DateFormat.getDateInstance().format(cal.getTime());
            text = text.replace("{$}", dateTime);
            birthDateButton.setText(text);
            // The dialog is recreated so it opens on cal's date rather than the date chosen in
            // init.
            birthDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    setBirthdate(year, monthOfYear, dayOfMonth);
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            // When no date was parsed, this defaults to today, so with BIRTHDATE configured the
            // value can be complete without the user ever opening the picker.
            currentBirthDate = cal.getTime();
        }
    }

    /**
     * Hides the optional controls and clears the name. Because state is already ME, the
     * TextWatcher fired by setText("") reports an empty string, and the final update reports it
     * again after the date is reset.
     */
    private void switchToMeState() {
        currentState = STATE_ME;
        if (genderSpinner != null) {
            genderSpinner.setVisibility(GONE);
        }
        if (birthDateButton != null) {
            birthDateButton.setVisibility(GONE);
        }
        if (ticketHolderName != null) {
            ticketHolderName.setVisibility(GONE);
            ticketHolderName.setText("");
        }
        currentBirthDate = null;
        updateCustomOption();
        meText.setVisibility(VISIBLE);
    }
}
