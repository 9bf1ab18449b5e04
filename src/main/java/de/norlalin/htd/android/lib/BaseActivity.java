package de.norlalin.htd.android.lib;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the library's own full-screen activities (SplashActivity): an AppCompat activity, so the
 * library's support dialogs can show on it.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
