/*
 * Base view for one speedometer tile. It inflates a shared layout that holds a value text and a
 * description text. Each subclass fills these in initCustom and attaches or detaches its data
 * source in setActive. Subclasses update the value through setValueText or the protected fields,
 * and reset restores their start value.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;

/**
 * Handles the GUI rendering and activity for speedometer data components
 */
public abstract class SpeedometerItem extends LinearLayout {

    protected TextView itemValue;
    protected TextView itemDescription;

    public SpeedometerItem(final Context context) {
        super(context);
        init(R.layout.speedometer_item);
        // initCustom runs inside this constructor, before a subclass's own field initializers. A
        // subclass field assigned there must have no initializer, or the initializer will
        // overwrite it.
        initCustom();
    }

    public SpeedometerItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.speedometer_item);
        initCustom();
    }

    private void init(final int layoutID) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Weight 1 lets sibling items in the parent LinearLayout share the space equally.
        params.weight = 1.0f;
        setLayoutParams(params);
        final LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE));
        // Inflated without a parent, so the root gets no layout params from the XML, and they are
        // set explicitly below.
        final View v = inflater.inflate(layoutID, null);
        v.setLayoutParams(params);
        addView(v);
        itemValue = (TextView) findViewById(R.id.speedometer_item_title);
        itemDescription = (TextView)findViewById(R.id.speedometer_item_subtitle);

        setFocusableInTouchMode(true);
    }

    /**
     * Registers an item's receiver for the service's broadcasts, which carry the app's package;
     * from Android 13 such a receiver is registered as not exported.
     */
    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    protected void setValueText(String valueText) {
        itemValue.setText(valueText);
    }

    public String getDescriptionText() {
        return itemDescription.getText().toString();
    }

    protected abstract void initCustom();

    /**
     * Implementations register their source on true and release it on false, so calls must
     * alternate, starting with true.
     */
    protected abstract void setActive(boolean active);

    protected abstract void reset();
}
