/*
 * Checks the proof upload screen. A file handed back from the picker is refused with an error
 * dialog when it is too large or of a kind not allowed; a small PDF can then be uploaded, after
 * which the replacement account's entitlement reads INCHECK. A second test rebuilds the activity
 * and expects the upload screen back. The picker itself is bypassed by writing the file into the
 * app's files and passing its URI straight to onActivityResult.
 */
package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.TicketingTestSupport.dialogText;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The YoungTicketPLUS proof: files checked as the code checks them, then uploaded for review. */
@RunWith(RobolectricTestRunner.class)
public class UploadEntitlementTest {

    private TicketingTestSupport app;

    @After
    public void tearDown() throws Exception {
        // app stays null if a test failed before creating it, so close is only called on a created
        // support object.
        if (app != null) app.close();
    }

    @Test
    public void tooLargeOrOtherFilesAreRefusedAndAProofIsUploaded() throws Exception {
        app = new TicketingTestSupport("01701234571");
        UploadEntitlementFragment upload = new UploadEntitlementFragment(true);
        app.activity.showFragment(upload);
        ShadowLooper.idleMainLooper();

        // 5000001 zero bytes, one byte past five million, must be refused as too large.
        pickFile(app, upload, "ausweis.pdf", new byte[5000001]);
        assertTrue(dialogText(), dialogText().contains(app.activity.getString(R.string.ent_max_size_err)));
        ShadowDialog.getLatestDialog().dismiss();
        // A small .txt file must be refused as a kind not allowed; each error dialog is dismissed
        // so it does not stay on screen for the next pick.
        pickFile(app, upload, "ausweis.txt", "Nachweis".getBytes("UTF-8"));
        assertTrue(dialogText(), dialogText().contains(app.activity.getString(R.string.ent_file_not_allowed_err)));
        ShadowDialog.getLatestDialog().dismiss();
        // Small and starting with the PDF header, so this file is accepted for the upload.
        pickFile(app, upload, "ausweis2.pdf", "%PDF-1.4 Nachweis".getBytes("UTF-8"));

        upload.getView().findViewById(R.id.btn_upload_start).performClick();
        // The wait needs both the account's entitlement set to INCHECK on the server side and a
        // dialog with text on screen.
        waitFor(() -> "INCHECK".equals(app.account.data.get("entitlement")) && !dialogText().isEmpty());
        assertEquals("INCHECK", app.account.data.get("entitlement"));
    }

    @Test
    public void theUploadScreenIsMadeAnewWithTheActivity() throws Exception {
        app = new TicketingTestSupport("01701234571");
        app.activity.showFragment(new UploadEntitlementFragment(true));
        ShadowLooper.idleMainLooper();
        HTDActivity again = HtdHost.recreate(app.activity);
        assertTrue(HtdHost.screen(again) instanceof UploadEntitlementFragment);
    }

    private static void pickFile(TicketingTestSupport app, UploadEntitlementFragment upload, String name, byte[] content) throws Exception {
        File file = new File(app.activity.getFilesDir(), name);
        Files.write(file.toPath(), content);
        // 332 is passed as the request code, with RESULT_OK and the file's URI as the picked data,
        // and the looper is idled so the fragment's reaction shows.
        upload.onActivityResult(332, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }
}
