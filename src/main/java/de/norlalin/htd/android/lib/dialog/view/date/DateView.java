/*
 * Compound view with a date picker and a 24-hour time picker for choosing a date and time.
 * setParameters applies a config: which of year, month and day stay visible, whether the time
 * picker shows, and the initial, minimum and maximum dates. setToNow resets both pickers to the
 * current moment, and getSelectedCalendar reads them back into a Calendar. bindViews must have run
 * before any of these, since they all use the picker fields it assigns.
 */
package de.norlalin.htd.android.lib.dialog.view.date;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.date.DatePickerConfig;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.Calendar;
import java.util.List;

/**
 * View for adjusting a date.
 */
public class DateView extends InflatedFrameLayout
{
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateView(@NonNull Context context)
	{
		super(context);
	}

	public DateView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DateView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void bindViews(View rootView, AttributeSet attrs)
	{
		datePicker = rootView.findViewById(R.id.date_picker);
		timePicker = rootView.findViewById(R.id.time_picker);
		// The time picker always shows 24-hour time, whatever the device's clock setting.
		timePicker.setIs24HourView(true);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.view_date;
	}

	/**
	 * Sets limitations dependent on given model
	 */
	public void setParameters(DatePickerConfig model)
	{
		hideDisallowedFields(model.getAllowedMonths());
		// The time picker is shown only when isShowLeadingDays is true; while hidden, it is still
		// read by getSelectedCalendar.
		timePicker.setVisibility(model.isShowLeadingDays() ? View.VISIBLE : View.GONE);

		// Selected, min and max are each optional; a null leaves the picker's current date or
		// bound as it is.
		final Calendar selected = model.getSelectedDate();
		if (selected != null)
		{
			datePicker.updateDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
		}
		final Calendar min = model.getMinDate();
		if (min != null)
		{
			datePicker.setMinDate(min.getTimeInMillis());
		}
		final Calendar max = model.getMaxDate();
		if (max != null)
		{
			datePicker.setMaxDate(max.getTimeInMillis());
		}
	}

	/**
	 * Sets current date and time as selected date of this view
	 */
	public void setToNow()
	{
		final Calendar calendar = Calendar.getInstance();
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
	}

	/**
	 * @return currently selected date as Calendar instance
	 */
	public Calendar getSelectedCalendar()
	{
		// clearing the focus takes over values typed into the pickers
		datePicker.clearFocus();
		timePicker.clearFocus();

		// Starts from the current moment, so seconds, milliseconds and time zone come from now and
		// are not zeroed; for example, a read at 10:15:42 with the pickers on 09:30 yields
		// 09:30:42.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		calendar.set(Calendar.MONTH, datePicker.getMonth());
		calendar.set(Calendar.YEAR, datePicker.getYear());
		calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

		return calendar;
	}

	/**
	 * fields holds the allowed field codes as Integers: 2 keeps the year, 1 the month, 0 the day,
	 * and any code missing from the list hides that spinner. The spinners are found by name among
	 * the platform's ids, so [0, 1] hides only the year, and only if that id exists.
	 */
	private void hideDisallowedFields(List fields)
	{
		final int yearId = getResources().getIdentifier("year", "id", "android");
		final int monthId = getResources().getIdentifier("month", "id", "android");
		final int dayId = getResources().getIdentifier("day", "id", "android");
		// getIdentifier returns 0 when the id is not found
		final boolean yearDisallowed = !fields.contains(2) && yearId != 0;
		final boolean monthDisallowed = !fields.contains(1) && monthId != 0;
		final boolean dayDisallowed = !fields.contains(0) && dayId != 0;

		// Every disallowed field is hidden, checked in the order year, month, day.
		if (yearDisallowed)
		{
			datePicker.findViewById(yearId).setVisibility(View.GONE);
		}
		if (monthDisallowed)
		{
			datePicker.findViewById(monthId).setVisibility(View.GONE);
		}
		if (dayDisallowed)
		{
			datePicker.findViewById(dayId).setVisibility(View.GONE);
		}
	}
}
