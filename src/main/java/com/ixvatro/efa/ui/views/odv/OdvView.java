/*
 * Builds a point-list row in code: a 32 dp icon beside a column holding the bold name and the
 * place, with 8 dp padding. setOdv fills the row and keeps the point, so a click listener can read
 * it with getOdv.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;

/**
 * A row of a point list: the point's icon (its own, else the icon of its type) beside its name
 * and, below, its place.
 */
public class OdvView extends LinearLayout {
	private final ImageView icon;
	private final TextView name;
	private final TextView place;
	private Odv odv;

	public OdvView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = UIHelper.convertDpToPixelAsInt(8, context);
		setPadding(padding, padding, padding, padding);
		icon = new ImageView(context);
		addView(icon, new LayoutParams(UIHelper.convertDpToPixelAsInt(32, context), UIHelper.convertDpToPixelAsInt(32, context)));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setPadding(padding, 0, 0, 0);
		name = new TextView(context);
		name.setTypeface(null, Typeface.BOLD);
		place = new TextView(context);
		texts.addView(name);
		texts.addView(place);
		// Width 0 with weight 1 lets the text column take all the width left beside the icon.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public Odv getOdv() {
		return odv;
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
		// The point's own bitmap is used when it has one; otherwise ImageHelper.getBitmap looks
		// one up by the point's type.
		icon.setImageBitmap(odv.getIcon() != null ? odv.getIcon() : ImageHelper.getBitmap(getContext(), odv.getType()));
		// A null or empty name falls back to the full name.
		name.setText(odv.getName() != null && odv.getName().length() > 0 ? odv.getName() : odv.getFullName());
		boolean hasPlace = odv.getPlaceName() != null && odv.getPlaceName().length() > 0;
		place.setText(hasPlace ? odv.getPlaceName() : "");
		// GONE rather than INVISIBLE frees the line, so a point without a place shows its name
		// alone; it is set on every call because rows are recycled.
		place.setVisibility(hasPlace ? VISIBLE : GONE);
	}
}
