/*
 * Checks, inside the app's own CyclePlannerApplication context, that ExpiryDateTextWatcher turns a
 * lone month digit into a two-digit month with a slash, and adds the slash after a two-digit month
 * typed one digit at a time.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.ixvatro.MDVCyclePlanner.CyclePlannerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpiryDateTextWatcherTest {

    @Test
    public void padsMonthAndAddsSlashInTheAppsContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CyclePlannerApplication);
        EditText field = new EditText(app);
        field.addTextChangedListener(new ExpiryDateTextWatcher(field));
        field.setText("5");
        assertEquals("05/", field.getText().toString());
        // The empty text also passes through the watcher. A single "1" must stay unpadded until
        // "2" arrives, since "12/" is expected rather than "01/2".
        field.setText("");
        field.setText("1");
        field.append("2");
        assertEquals("12/", field.getText().toString());
    }
}
