/*
 * Shows when a ticket becomes valid and reports that time to the listener once, during
 * construction. It takes the child product's fixed valid-from time, using the weekend value
 * instead on Saturdays, Sundays and holidays, and shows today's date followed by that time filled
 * into a template. Without a fixed time it shows the "now" text and reports -1. setPredefinedValue
 * does nothing here.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingDateTypeHelper;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MentzTicketingDateTimeCustomOptionView extends MentzTicketingCustomOptionView {

    public MentzTicketingDateTimeCustomOptionView(Context context, MentzTicketingChildProduct childProduct, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, childProduct, customOption, listener);
    }

    @Override
    protected void init() {

        SimpleDateFormat formatPrewarm = new SimpleDateFormat();
        Calendar cvf = Calendar.getInstance();
        cvf.setTimeInMillis(MentzTicketingManager.nowTimeStamp());
        TextView tv = new TextView(getContext());

        String template = getContext().getResources().getString(R.string.mentzticketing_validFrom_fixed_template);

        String validFrom = childProduct.getFixedValidFrom();

        MentzTicketingDateTypeHelper dth = MentzTicketingDateTypeHelper.getInstance(getContext());
        MentzTicketingDateTypeHelper.MentzTicketingDateType dt = dth.getDateType(cvf.getTime());

        // The weekend value replaces the weekday one only when it exists and today is classed as
        // Saturday or as Sunday/holiday.
        if (childProduct.getFixedValidFromWeekend() != null && (dt == MentzTicketingDateTypeHelper.MentzTicketingDateType.SATURDAY || dt == MentzTicketingDateTypeHelper.MentzTicketingDateType.SUNDAY_OR_HOLIDAY)) {
            validFrom = childProduct.getFixedValidFromWeekend();
        }

        if (validFrom != null) {

            SimpleDateFormat s = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
            String p = s.toLocalizedPattern();

            // Widens a two-digit year in the locale's short date pattern, so dd.MM.yy becomes
            // dd.MM.yyyy.
            if (!p.contains("yyyy") && p.contains("yy")) {
                s = new SimpleDateFormat(p.replace("yy", "yyyy"));
                s.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
            }

            String ot = s.format(cvf.getTime());

            // falls back to the current time if the fixed value can't be parsed
            Calendar validFromCalendar = cvf;

            try {
                SimpleDateFormat sdfs = new SimpleDateFormat("HHmm");
                sdfs.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
                // The fixed value is read as four digits of hours and minutes. After parsing, the
                // formatter's own calendar holds that time: 0930 gives 09:30 on the epoch day.
                // Today's day, month and year are then copied onto it.
                sdfs.parse(validFrom);

                validFromCalendar = sdfs.getCalendar();
                validFromCalendar.set(Calendar.DAY_OF_MONTH, cvf.get(Calendar.DAY_OF_MONTH));
                validFromCalendar.set(Calendar.MONTH, cvf.get(Calendar.MONTH));
                validFromCalendar.set(Calendar.YEAR, cvf.get(Calendar.YEAR));

                DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT);
                f.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
                ot += " ";
                // The template's {$} placeholder receives the localized short time, so the text
                // reads today's date, a space, then the filled template.
                ot += template.replace("{$}", f.format(validFromCalendar.getTime()));
            } catch (ParseException e) {
                // Unparseable input is shown as it stands inside the template, appended with no
                // separating space. The value reported below stays the current time.
                ot += template.replace("{$}", validFrom);
            }

            tv.setText(ot);

            if (listener != null) {

                // Reported in the ticketing system's date-time format under the option name.
                listener.onValueChanged(customOption.getName(), MentzTicketingManager.getTicketingSystemDateTimeFormat().format(validFromCalendar.getTime()));
            }
        } else {
            tv.setText(R.string.mentzticketing_validFrom_now);
            if (listener != null) {
                // Paired with the "now" text: -1 is what the listener receives when no fixed time
                // applies.
                listener.onValueChanged(customOption.getName(), "-1");
            }
        }
        tv.setPadding(30, 10, 10, 5);

        this.addView(tv);
    }

    @Override
    public void setPredefinedValue(String value) {

    }
}
