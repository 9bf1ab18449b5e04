package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * <h1>Spaced Digits Watcher</h1>
 * Special TextWatcher to allow entering of card numbers and inserts Spaces.
 */
public class SpacedDigitsWatcher extends CardNumberFormatter implements TextWatcher {

    public SpacedDigitsWatcher(EditText editText) {
        super();
        this.editText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any new input clears a validation error shown on the field.
        this.editText.setError(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        //Check if callback requires text format(i.e. apply empty)
        if (!this.applyFormatter(s, this)) {
            return; //Break to prevent adding of formatting
        }

        // If backspace is pressed
        if (!this.formatEnabled && (this.text.length() > s.length()) && !this.spaceInserted) {

            // Backspace pressed before the ' ' section
            if (s.length() == 5 || s.length() == 12) {
                // At length 5 or 12 a trailing separator would survive a backspace, so the space
                // is removed too.
                if (' ' == s.charAt(s.length() - 1)) {
                    this.spaceInserted = true;
                    s.delete(s.length() - 1, s.length());
                }
            }

            String[] str = TextUtils.split(s.toString(), String.valueOf(' '));
            for (int i = 0; i < str.length; i++) {
                String str2 = str[i];
                // Groups hold up to 4 and 6 chars (spaces at index 4 and 11); an overlong group
                // means a shift, so a char at the boundary is dropped.
                if (i == 0 && str2.length() > 4) {
                    this.spaceInserted = true;
                    s.delete(3, 4);
                } else if (i == 1 && str2.length() > 6) {
                    this.spaceInserted = true;
                    s.delete(10, 11);
                }
            }
        } else {
            this.spaceInserted = false;
        }

        // Insert a space character if the last is not set while entering new number
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);

            if (i == 4) {
                this.insertSpace(s, i, c);
            } else if (i == 11) {
                this.insertSpace(s, i, c);
            } else if (!Character.isDigit(c)) {
                this.spaceInserted = true;
                s.delete(i, i + 1);
            }
        }
        // Kept to detect backspace on the next change by comparing lengths.
        this.text = s.toString();//Update text once final content fixated
    }
}
