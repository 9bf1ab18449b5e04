/*
 * An ArrayAdapter that shows each Line as one spannable text: number, arrow, then description or
 * destination, followed by gray validity text. Rows reuse a ViewHolder. Each bound row forwards
 * clicks and long presses to an optional LineListAdapterListener. setLineList puts a whole list in
 * front of any existing items.
 */
package com.ixvatro.efa.ui.views.lines;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;

import java.util.List;

public class LineListAdapter extends ArrayAdapter<Line> {

	public static interface LineListAdapterListener {
		public void onLineClicked(Line line);
		public void onLineLongPressed(Line line);
	}

	/**
	 * Static and shared by all instances; each constructor replaces it with an inflater from its
	 * own context.
	 */
	private static LayoutInflater inflater = null;
	private LineListAdapterListener lineListener;

	public LineListAdapter(Context context) {
		super(context, 0);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Null lines are skipped instead of added.
	 */
	public void addUnfiltered(Line line) {
		if (line != null)
			super.add(line);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	public LineListAdapterListener getLineListener() {
		return lineListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// A fresh view stores its looked-up children in a ViewHolder tag, so recycled views skip
		// findViewById.
		if (vi == null) {
			vi = inflater.inflate(R.layout.lines_result_item, parent, false);

			holder = new ViewHolder();
			// The icon id is found by name; a layout without "line_icon" leaves holder.icon null
			// and no bitmap is set.
			int resID = getContext().getResources().getIdentifier("line_icon", "id", getContext().getPackageName());
			if (resID > 0) holder.icon = (ImageView) vi.findViewById(resID);
			holder.title = (TextView) vi.findViewById(R.id.line_text);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		final Line line = getItem(position);

		if (holder.icon != null) holder.icon.setImageBitmap(ImageHelper.getLineIcon(getContext(),
				line));

		final SpannableStringBuilder lineTextStringBuilder = new SpannableStringBuilder();

		final StringBuilder titel_stringBuilder = new StringBuilder();

		// Example: number "12", null description, destination "Main St" gives "12 -> Main St".
		titel_stringBuilder.append(line.getNumber());

		titel_stringBuilder.append(" -> ");
		if (line.getDescription() != null) {
			titel_stringBuilder.append(line.getDescription());
		} else {
			titel_stringBuilder.append(line.getDestination());
		}

		
		final StringBuilder validty_stringBuilder = new StringBuilder();
		
		// The date range appears only when the config flag is off and validFrom is set, with -1
		// meaning unset.
		if (!AppConfig.getInstance().LinesStopSequence_ShowOnlyValidity && line.getValidFrom() != -1){
			validty_stringBuilder.append(" - ");
			
			// A validTo of -1 or equal to the stamp for "25001231" "0000" counts as open-ended, so
			// only the start date is shown.
			if (line.getValidTo() == -1
					|| line.getValidTo() == DateTimeHelper.getStamp("25001231",
							"0000")) {
				validty_stringBuilder.append(getContext().getString(R.string.line_list_valid_from));
				validty_stringBuilder.append(" ");
				validty_stringBuilder.append(DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));
			} else if (line.getValidTo() == line.getValidFrom()) {
				validty_stringBuilder.append(getContext().getString(R.string.line_list_valid_on));
				validty_stringBuilder.append(" ");
				validty_stringBuilder.append(DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));
			} else {
				// FROM_DATE and TO_DATE in the localized text are replaced with the dd.MM.yyyy
				// dates.
				String betweenText = getContext().getString(R.string.line_list_valid_between);
				betweenText = betweenText.replace("FROM_DATE", DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));
				betweenText = betweenText.replace("TO_DATE", DateTimeHelper.getDateString(line.getValidTo(), "dd.MM.yyyy"));
				validty_stringBuilder.append(betweenText);
			}
		} 
				
		// Free-text validity is appended even when no date part was written.
		if (!"".equals(line.getValidity())) {
			validty_stringBuilder.append(" - ");
			validty_stringBuilder.append(line.getValidity());
		}
		
		final SpannableString titelSpanString = new SpannableString(titel_stringBuilder);
		final SpannableString valititySpanString = new SpannableString(validty_stringBuilder.toString());
		// Only the validity part is grayed; the title keeps the TextView's color.
		valititySpanString.setSpan(new ForegroundColorSpan(Color.GRAY),
				0, valititySpanString.length(), 0);

		lineTextStringBuilder.append(titelSpanString);

		lineTextStringBuilder.append(valititySpanString);

		holder.title.setText(lineTextStringBuilder, TextView.BufferType.SPANNABLE);

		// Listeners are set again on each bind because a recycled view must refer to the line now
		// at this position.
		addListener(vi, line);

		return vi;
	}
	
	static class ViewHolder {
		ImageView icon;
		TextView title;
	}	


	
	protected void addListener(View v, final Line line) {
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lineListener != null)
					lineListener.onLineClicked(line);
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				// Reports the long press as handled only when a listener exists.
				boolean wasHandled = false; 
				if (lineListener != null){
					lineListener.onLineLongPressed(line);
					wasHandled = true;
				}
				return wasHandled;
			}});
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	
	
	/**
	 * Each item goes in at index i, so the new list precedes existing items in order: existing [A]
	 * plus [B, C] gives [B, C, A].
	 */
	public void setLineList(List<Line> departures) {
		for (int i = 0; i < departures.size(); i++) {
			Line departure = departures.get(i);
			insert(departure, i);
		}
		notifyDataSetChanged();
	}

	public void setLineListener(LineListAdapterListener lineListener) {
		this.lineListener = lineListener;
	}

}
