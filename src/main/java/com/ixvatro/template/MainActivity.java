/*
 * The whole screen is one TextView built in code. It holds the label from the package manager,
 * plus the "data" extra, read as a Parcelable Uri, on a new line.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The template's main screen, StartupScreen's target unless a flavour sets its own: shows the
 * app's name and, when the app was opened with a file, that file's address (extra "data").
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getApplicationInfo().loadLabel(getPackageManager()));
        // Without the extra this is null and only the label appears.
        Uri data = getIntent().getParcelableExtra("data");
        if (data != null) {
            text.append("\n" + data);
        }
        setContentView(text);
    }
}
