package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.messages.MessageStore;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.update.DataUpdateCallback;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ConnectivityCheck;
import de.norlalin.htd.android.lib.util.GlobalSettings;

import java.util.Date;

/**
 * <h1>Splash Activity</h1>
 * Activity that shows the splash screen on startup.
 * It starts the data and config updates and shows a progressbar,
 * so the user knows that the app is busy.
 * <p>
 * <pre>
 * Input Parameters:
 * !!!! must uses startActivityForResult(...) !!!!
 *
 * Bundle b = new Bundle();
 * b.put("minSplashTime", &lt;val&gt;)  //amount of seconds to wait minimum, optional
 * </pre>
 * <p>
 * <pre>
 * Output:
 *
 * onActivityResult(...) is called:
 * when all updates are done, resultCode is 1
 * </pre>
 *
 */
public class SplashActivity extends BaseActivity implements DataUpdateCallback {

    // Members

    private int updateTotal = 0;
    /**
     * Progress counter; once it reaches updateTotal the activity returns to its caller.
     */
    private int updatedCount = 0;
    private ProgressBar progressBar = null;
    private ImageView backgroundImage = null;
    private TextView versionView;
    private Dialog errorDialog = null;
    private UpdateManager updateManager = null;
    private long startTime = 0;
    private long minSplashTime = 0;
    /**
     * Start kvp from the "setInitialKvp" extra; -1 means none was passed.
     */
    private int initialKvp = -1;

    // Public Methods

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StyleHelper.useUbuntuTypeface(this);

        // Must run before the kvp choice below, which falls back to initialKvp.
        readIntentExtras(getIntent().getExtras());
        MessageStore.getInstance().reset();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(StyleHelper.getButtonColor(this));
        }

        // requestWindowFeature must be called before setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        // load our gui elements

        this.backgroundImage = (ImageView) this.findViewById(R.id.imageBackground);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressLoading);
        this.versionView = (TextView) this.findViewById(R.id.tv_version);

        final String versionData = DeviceInfo.getInstance(this).getVersionText();
        this.versionView.setText(versionData);
        if (!ServerUrls.isProduction()) {
            this.versionView.setTextColor(Color.RED);
        }

        // set splash icon, if available

        if (FragmentFactory.getIcon() != null) {
            this.backgroundImage.setImageDrawable(FragmentFactory.getIcon());
        }

        this.progressBar.setProgress(0);

        // choose start kvp

        int tmpKvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
        if (tmpKvp == -1) {
            tmpKvp = this.initialKvp;
        }
        Counters.kvpId = tmpKvp;

        Display display = this.getWindowManager().getDefaultDisplay();

        // This activity is both context and listener, so every finished step arrives in
        // onDataUpdateDone.
        updateManager = new UpdateManager(this, this);

        // number of update steps reported back via onDataUpdateDone()
        this.updateTotal = 5;

        // Four UpdateManager steps plus the config update make up the five steps counted in
        // updateTotal.
        updateManager.requestTariffStructure(false);

        updateManager.syncNews(false);

        updateManager.initLogPay();

        // current kvp
        updateManager.startUpdate(Counters.kvpId, 0, false);

        final TarifUpdateManager configManager = new TarifUpdateManager(this, display, this, false, true);
        configManager.requestStyleInfo(Counters.kvpId, false);
        // configure the progressbar

        progressBar.setMax(this.updateTotal);
    }

    private void readIntentExtras(Bundle bundle) {
        // Reads the intent directly; the bundle parameter is not used.
        Bundle extras = getIntent().getExtras();
        //extract the passed extra from the intent extras
        if (extras != null) {
            // getInt returns 0 for a missing key, so without the extra there is no minimum wait.
            this.minSplashTime = extras.getInt("minSplashTime");
            // Seconds to milliseconds, e.g. 3 becomes 3000 ms.
            this.minSplashTime *= 1000;

            // optional start kvp
            if (extras.containsKey("setInitialKvp")) {
                this.initialKvp = extras.getInt("setInitialKvp");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The minimum splash time is measured from onStart, not from onCreate.
        this.startTime = new Date().getTime();
    }

    final void returnToCaller() {
        AppLog.debug("SplashActivity", "returnToCaller");
        // Busy-waits in 100 ms steps on the calling thread until startTime + minSplashTime has
        // passed; now is advanced by counting steps, not re-read from the clock.
        long diff = this.startTime + this.minSplashTime;
        long now = new Date().getTime();
        while (diff > now) {
            try {
                Thread.sleep(100);
                now += 100;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Result code 1 tells the caller that all updates are done.
        this.setResult(1, new Intent());
        //remove the current activity from the stack
        this.finish();
    }

    // Events

    /**
     * Is called when one update step has finished.
     */
    @Override
    public void onDataUpdateDone() {
        AppLog.debug("SplashActivity", "onDataUpdateDone");
        this.updatedCount++;

        this.progressBar.setProgress(this.updatedCount);
        AppLog.debug("SplashActivity", "updateCount = " + this.updateTotal);
        AppLog.debug("SplashActivity", "updated = " + this.updatedCount);

        // Uses <= so that extra callbacks past the total still finish rather than hang.
        if (this.updateTotal <= this.updatedCount) {
            returnToCaller();
        }
    }

    @Override
    public void onDataUpdateFailed(String message) {
        AppLog.debug("SplashActivity", "onDataUpdateFailed");
        // When offline, a failed step counts as done so that startup is not blocked.
        if (!ConnectivityCheck.isConnected(this)) {
            this.onDataUpdateDone();
        } else if (this.errorDialog == null) {
            try {
                this.errorDialog = ErrorDialogs.showErrorModelDialog(
                    new ErrorDialogModelBuilder().setContext(this)
                        .setTitle("generic.DownloadProzess")
                        .setMessage(message)
                        .setListener(new SplashExitListener(this))
                        .build());
            } catch (Exception ex) {
            }
        }
    }
}
