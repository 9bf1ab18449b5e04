/*
 * Base class for card number text watchers that insert space separators and switch the field
 * between two formatting schemes. detectCardType picks a scheme from the leading digits.
 * applyFormatter compares that scheme with the concrete subclass's scheme. On a mismatch it swaps
 * in the other watcher class, sets that scheme's length limit and sets the text again so the new
 * watcher sees it. editText must be set before applyFormatter or restoreSelection runs.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class CardNumberFormatter {


    protected final char separator = ' ';


    protected EditText editText;


    protected String text = "";


    /**
     * Set to true by insertSpace each time it adds a separator.
     */
    protected boolean spaceInserted = false;

    protected boolean isFormatting = false;


    protected boolean formatEnabled = false;

    protected final int otherMaxLength = 19;


    /**
     * Works out to 17, two characters fewer than the limit of 19 used for OTHERS.
     */
    protected final int amexMaxLength = otherMaxLength - 2;


    protected final String firstPrefix = "34";


    protected final String secondPrefix = "37";


    protected void insertSpace(Editable editable, int lastChange, char typedChar) {
        // A separator is added only after a digit and only while the text splits into at most
        // three groups. For example, "1234 5678 9012" gives 3 groups and gets a fourth separator,
        // while "1234 5678 9012 3456" gives 4 and gets none.
        if (Character.isDigit(typedChar) && TextUtils.split(editable.toString(), String.valueOf(separator)).length <= 3) {
            spaceInserted = true;
            editable.insert(lastChange, String.valueOf(separator));
        }
    }


    protected CardType detectCardType(String input) {

        // Only the prefix decides: "3712" gives AMERICAN_EXPRESS, "4111" gives OTHERS.
        if (input.startsWith(firstPrefix) || input.startsWith(secondPrefix)) {

            return CardType.AMERICAN_EXPRESS;
        } else {

            return CardType.OTHERS;
        }
    }


    protected boolean applyFormatter(Editable editable, TextWatcher textWatcher) {

        boolean formatted = false;

        CardType currentCardType = currentCardType();
        CardType requiredCardType = detectCardType(editable.toString());

        // Text containing '*' is left alone and reported as not formatted, so no watcher switch
        // happens while the field holds such text.
        if (!editable.toString().contains("*")) {
            // The method returns true only when the subclass already matches; after a switch it
            // returns false and the new watcher handles the re-set text.
            if (requiredCardType == currentCardType) {

                formatted = true;

            } else if (requiredCardType == CardType.OTHERS) {

                // The old listener is removed before the new one is added so both never react to
                // the same change.
                editText.removeTextChangedListener(textWatcher);
                editText.addTextChangedListener(new CardNumberTextWatcher(editText));
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(otherMaxLength)});

                restoreSelection();

            } else if (requiredCardType == CardType.AMERICAN_EXPRESS) {

                editText.removeTextChangedListener(textWatcher);
                editText.addTextChangedListener(new SpacedDigitsWatcher(editText));
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(amexMaxLength)});

                restoreSelection();
            }
        }

        return formatted;
    }

    private CardType currentCardType() {
        // Any subclass other than the two watcher classes is treated as OTHERS.
        if (this instanceof SpacedDigitsWatcher) {
            return CardType.AMERICAN_EXPRESS;
        } else if (this instanceof CardNumberTextWatcher) {
            return CardType.OTHERS;
        } else {
            return CardType.OTHERS;
        }
    }

    private void restoreSelection() {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        Editable newEditable = editText.getText();
        // Setting the text again runs it through the new length filter and the newly added
        // watcher. The old selection is then clamped to the possibly shorter length.
        editText.setText(newEditable);
        editText.setSelection(Math.min(start, editText.length()), Math.min(end, editText.length()));
    }


    public void setFormatEnabled(boolean enabled) {
        formatEnabled = enabled;
    }
}
