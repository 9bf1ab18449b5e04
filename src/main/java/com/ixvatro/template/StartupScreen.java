/*
 * Startup activity that shows a splash image for getDuration() milliseconds and then opens
 * mainClass. It passes the launching intent's data URI along as the "data" extra. Before any
 * layout work it hands the application context to GlobalDataManager and starts location listeners
 * with no-op callbacks. Subclasses can change the target with setMainClass and the delay with
 * setDuration. The delay is read when onCreate posts the switch, and the target when the switch
 * runs.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

/**
 * Activity that displays the startup image and navigates to the main screen
 */
public class StartupScreen extends Activity {

    protected Class mainClass = MainActivity.class;
    /**
     * Splash delay in milliseconds.
     */
    private long duration = 2000;
    private Handler h;

    protected long getDuration() {
        return duration;
    }

    protected void setDuration(long nDuration) {
        duration = nDuration;
    }

    protected void setMainClass(Class nMainClass) {
        mainClass = nMainClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Start position detection as soon as possible
        GlobalDataManager.getInstance().setContext(getApplicationContext());
        GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
            @Override
            public void onNewCurrentOdv(Odv current) {
            }

            @Override
            public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason) {

            }
        }, 10000L);

        setContentView(R.layout.startup_screen);
        ImageView iv = (ImageView) findViewById(R.id.startup_image);

        ImageHelper.PACKAGE = getApplication().getPackageName();
        // A language-specific image is tried first, then the generic one. For example, with
        // client_language "de" it looks up "startup_image_de" and falls back to "startup_image".
        // If neither exists, the main screen opens at once.
        Bitmap b = ImageHelper.getBitmap(getApplicationContext(),
                "startup_image_" + getResources().getString(R.string.client_language));
        if (b == null) {
            b = ImageHelper.getBitmap(getApplicationContext(), "startup_image");
        }
        if (b != null) {
            iv.setImageBitmap(b);
            // Kept in a field so onDestroy can cancel the pending switch.
            h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchToMainScreen();
                }
            }, getDuration());
        } else {
            switchToMainScreen();
        }
    }

    @Override
    protected void onDestroy() {
        if (h != null) {
            // Dropping the pending runnable keeps a splash that is destroyed early, for example by
            // Back, from still launching the main screen.
            h.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        ImageHelper.clearImage("startup_image");
    }

    protected void switchToMainScreen() {
        Intent intent = new Intent(getApplicationContext(), mainClass);
        // getData() may be null when the app was not opened through a URI, and then the extra
        // carries null.
        intent.putExtra("data", getIntent().getData());
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return to it.
        finish();
    }

}
