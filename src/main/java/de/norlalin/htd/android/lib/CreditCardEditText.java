/*
 * An EditText for card numbers that adds one way to fill in a whole number at once; the three
 * constructors only pass through, so the view can be built in code or inflated from layouts.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Card number field; its card number watchers group the digits as they come in.
 */
public class CreditCardEditText extends EditText {

    public CreditCardEditText(Context context) {
        super(context);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Puts a whole stored number in at once, as a paste would, so the watchers format it; the
     * cursor goes to its end.
     */
    public void setCopyPastedText(String text) {
        setText(text);
        // Selection has to follow setText, because the text was just replaced; length() counts the
        // text after the watchers, which run during setText, have changed it.
        setSelection(length());
    }
}
