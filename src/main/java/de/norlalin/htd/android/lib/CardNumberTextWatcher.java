/*
 * Keeps an EditText's content as a card number in groups of four digits separated by spaces: after
 * each change it removes non-digits and inserts separators, and when the user deletes text it also
 * drops a trailing space and shortens overlong groups. Edits made to the Editable re-enter
 * afterTextChanged, so the inherited isFormatting flag marks changes the watcher caused itself.
 * The text field keeps the last result so that shrinking input can be detected.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class CardNumberTextWatcher extends CardNumberFormatter implements TextWatcher {
   public CardNumberTextWatcher(EditText editText) {
      this.editText = editText;
   }

   @Override
   public void afterTextChanged(Editable editable) {
      // Nothing is reformatted unless applyFormatter accepts the change.
      if(this.applyFormatter(editable, this)) {
         // text got shorter by a change that did not come from this watcher
         if(!this.formatEnabled && this.text.length() > editable.length() && !this.isFormatting) {
            // A trailing separator is removed, e.g. "1234 " (length 5) becomes "1234".
            if(editable.length() > 0 && editable.length() % 5 == 0 && ' ' == editable.charAt(editable.length() - 1)) {
               this.isFormatting = true;
               editable.delete(editable.length() - 1, editable.length());
            }

            String[] groups = TextUtils.split(editable.toString(), String.valueOf(' '));

            for(int group = 0; group < groups.length; ++group) {
               if(groups[group].length() > 4) {
                  // Index group * 5 + 3 is the fourth character of that group, e.g. 3 in group 0
                  // and 8 in group 1.
                  int position = group * 5 + 3;
                  this.isFormatting = true;
                  editable.delete(position, position + 1);
               }
            }
         } else {
            this.isFormatting = false;
         }

         // digits in groups of four separated by spaces, other characters are removed
         for(int i = 0; i < editable.length(); ++i) {
            char current = editable.charAt(i);
            // Positions 4, 9, 14 and so on are separator slots. A digit there gets a space
            // inserted before it while the text has at most four groups, e.g. "12345" becomes
            // "1234 5". A non-digit in a slot is left in place.
            if((i + 1) % 5 == 0) {
               if(Character.isDigit(current) && TextUtils.split(editable.toString(), String.valueOf(' ')).length <= 4) {
                  this.isFormatting = true;
                  editable.insert(i, String.valueOf(' '));
               }
            } else if(!Character.isDigit(current)) {
               this.isFormatting = true;
               editable.delete(i, i + 1);
            }
         }

         // Stored so the next call can tell whether the text got shorter.
         this.text = editable.toString();
      }

   }

   @Override
   public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

   @Override
   public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      // Any error shown on the field is cleared as soon as the text changes.
      this.editText.setError(null);
   }
}
