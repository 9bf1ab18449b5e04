/*
 * Formats an expiry date field as the user types, steering input toward two month digits, a slash
 * and the year. beforeTextChanged stores the old length so afterTextChanged can tell typing from
 * deleting, and onTextChanged clears any error shown on the field. Each setText passes the
 * rewritten text through this watcher again. The final pass moves the cursor to the end.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpiryDateTextWatcher implements TextWatcher {
    private EditText editText;
    private int lengthBefore;

    ExpiryDateTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        editText.setError(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.lengthBefore = editText.getText().length();
    }

    @Override
    public void afterTextChanged(Editable text) {
        // A text shorter than before counts as deleting, and the automatic slash is then not added
        // back. Backspacing "12/" leaves "12" instead of restoring the slash.
        boolean deleting = editText.getText().length() < lengthBefore;
        String intialStr = text.toString();
        if (deleting && intialStr.startsWith("/")) {
            return;
        }
        // A first character that is not a digit is replaced, so "a" becomes "01/".
        if (text.length() == 1 && !containsDigit(String.valueOf(text.charAt(0)))) {
            editText.setText("01/");
        } else if (text.length() == 1 && !isValidMonthDigit(text.charAt(0))) {
            editText.setText("0" + String.valueOf(text.charAt(0)) + "/");
        } else if (text.length() == 2 && String.valueOf(text.charAt(text.length() - 1)).equals("/")) {
            editText.setText("0" + text);
        } else if (!deleting && text.length() == 2 && !String.valueOf(text.charAt(text.length() - 1)).equals("/")) {
            editText.setText(editText.getText().toString() + "/");
        } else if (text.length() == 3 && !String.valueOf(text.charAt(text.length() - 1)).equals("/") && !deleting) {
            text.insert(2, "/");
            editText.setText(String.valueOf(text));
        } else if (text.length() > 3 && !isValidMonthDigit(text.charAt(0))) {
            editText.setText("0" + text.toString());
        }
        if (!deleting) {
            editText.setSelection(editText.getText().toString().length());
            // Auto dismiss KEYBOARD
            if (editText.getText().length() == 7) {
                hideKeyboard(editText);
            }
        }
    }

    /**
     * True for 0 and 1, and also for any non-digit, which is counted as 0.
     */
    private boolean isValidMonthDigit(char aDigit) {
        int intVal = (Character.isDigit(aDigit)) ? Integer.parseInt(String.valueOf(aDigit)) : 0;
        return intVal <= 1;
    }

    private boolean containsDigit(String str) {
        Pattern p = Pattern.compile(".*\\d.*");
        Matcher m = p.matcher(str);

        return m.matches();
    }
    
    private void hideKeyboard(View editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
