/*
 * Main activity: it builds an XGenEngineStarter, makes the engine's surface view the content,
 * plays an intro video, and passes its lifecycle callbacks, activity results, keys and intents to
 * the engine and a set of SDK managers. Intents with a "userInfo" string or a data URI become JSON
 * system events for the engine. Destroying the activity sets a static flag, so the next onCreate
 * in the same process waits for the engine's session-end save and then exits the process instead
 * of starting again. Orientation, immersive mode and keep-screen-on are applied again on resume,
 * on focus and on volume keys.
 */
package com.garsanex.android.xgen;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public class XGenMainActivity extends AppCompatActivity
{
    public static XGenMainActivity mActivity;

    private XGenEngineStarter engine = null;
    private GPGSHelper mGPGSHelper = null;
    private boolean mUsesCoverageAa = false;
    private IntroVideoManager introVideoManager = null;
    /**
     * Static, so it outlives the activity instance: set at the end of onDestroy and read by the
     * next onCreate in this process.
     */
    private static boolean needKillProcess = false;
    /** A Back press that the Funzay overlay took, so that its release is not the engine's either. */
    private boolean backToOverlay = false;
    
    /**
     * A String "userInfo" extra of "push" reports a server notification and any other string a
     * local one; a non-empty data URI is sent as a "uri" event. One intent can fire both events,
     * and a null intent fires none.
     */
    private void checkIntent(Intent intent)
    {
        if(intent == null)
            return;

        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            Object dataObj = bundle.get("userInfo");
            if(dataObj != null && dataObj instanceof String)
            {
                String data = (String)dataObj;
                if (data.equals("push")) {
                    XGenEngineStarter.onSystemEvent("{\"type\":\"notification\", \"source\":\"server\"}");
                } else {
                    XGenEngineStarter.onSystemEvent("{\"type\":\"notification\", \"source\":\"local\"}");
                }
            }
        }

        Uri data = intent.getData();
        if(data != null)
        {
            String link = data.toString();
            if(!link.isEmpty())
            {
                Log.d("XGEN", "intent uri " + link);
                // escape the link so it stays a single JSON string value
                String escapedLink = link.replace("\\", "\\\\").replace("\"", "\\\"");
                XGenEngineStarter.onSystemEvent("{\"type\":\"uri\", \"data\":\"" + escapedLink +"\"}");
            }
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        switch (level)
        {
            // Only the critical running level is passed to the engine; every other trim level is
            // ignored.
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                XGenEngineStarter.onLowMemory();
                break;

            default:
                break;
        }
    }

    @Override
    public void onLowMemory()
    {
        XGenEngineStarter.onLowMemory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kill valve: an earlier instance was destroyed in this process, so this waits up to 3000
        // ms for the session-end save and ends the process before super.onCreate or a second
        // engine is created.
        if (needKillProcess) {
            needKillProcess = false;
            long killValveStartMs = SystemClock.uptimeMillis();
            if (!XGenEngineStarter.awaitSessionEndSave(3000L)) {
                Log.w("XGEN", "kill valve: session end save still running, waited "
                        + (SystemClock.uptimeMillis() - killValveStartMs)
                        + "ms (cap 3000ms, bounded by shared UI-wait budget)");
            }
            // System.exit normally does not return; killProcess follows as a second way to end the
            // process.
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onCreate(savedInstanceState);

        Log.d("XGEN", "Activity::onCreate");

        AndroidCrashlyticsManager.initializeCrashlytics(this, true);

        SoundService.onCreate(this);

        // requestWindowFeature must come before setContentView below, or Android throws.
        this.requestWindowFeature(1);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d("XGEN","JAVASTARTER sdk_int:" + sdk_int);

        setupOrientation();

        AndroidFacebookSDK.onCreate(this.getApplicationContext(), savedInstanceState);

        this.engine = new XGenEngineStarter(this, "YOUR_LICENSE_PUBLIC_KEY");
        mGPGSHelper = new GPGSHelper(this);

        // The engine's view fills the content; requestFocus below lets it take keys, and
        // dispatchKeyEvent still sees Back first.
        View engineView = this.engine.getSurfaceViewAsSurfaceView();
        setContentView(engineView);
        // The Funzay overlay pauses this view while it shows.
        AndroidFunzayManager.setView(this.engine.getSurfaceView());

        ViewUtils.makeWindowImmersive(getWindow());

        this.engine.getSurfaceViewAsSurfaceView().requestFocus();

        introVideoManager = new IntroVideoManager();
        // The listener fires when the player releases; onPause calls the same
        // finishIntroAndProceed.
        introVideoManager.setListener(new IntroVideoManager.Listener() {
            @Override
            public void onPlayerRelease() {
                finishIntroAndProceed();
            }
        });

        introVideoManager.addVideoView(this);

        // The launching intent is checked once here; later intents arrive through onNewIntent.
        checkIntent(getIntent());

        //SDK initialization methods
        PWPurchaseManager.onCreate(this);
        SamsungPurchaseManager.onCreate(this, false);
        AndroidAppsFlyerManager.onCreate();

        AndroidDev2devManager.onCreate(this, "YOUR_LICENSE_PUBLIC_KEY");
        AndroidVideoAdvertisementManager.initGIAds("pi2",
                "YOUR_GIADS_API_KEY",
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                "none",
                "datastream-prod-giadsevents-pi2",
                "YOUR_GIADS_APP_ID",
                "YOUR_GIADS_SECRET",
                false, false, false, false);

        // From API 28 on, the window may draw into the short-edge display cutout.
        if (sdk_int >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Swaps a fixed orientation for its sensor variant so the device can turn it 180 degrees:
     * portrait becomes sensorPortrait, landscape becomes sensorLandscape, and sensor becomes
     * fullSensor. The call from onResume then reads sensorPortrait, matches no branch and changes
     * nothing.
     */
    private void setupOrientation()
    {
        int orientation = getRequestedOrientation();

        if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            Log.d("XGEN","JAVASTARTER SCREEN_ORIENTATION_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            Log.d("XGEN","JAVASTARTER SCREEN_ORIENTATION_LANDSCAPE");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        {
            Log.d("XGEN","JAVASTARTER SCREEN_ORIENTATION_SENSOR");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    public void onStart() {
        Log.d("XGEN", "Activity::onStart");
        super.onStart();
        mGPGSHelper.onStart(this);
        PWPurchaseManager.onStart(this);
        this.engine.onStart();
    }

    @Override
    public void onRestart() {
        Log.d("XGEN", "Activity::onRestart");
        super.onRestart();
        this.engine.onRestart();
        PWPurchaseManager.onRestart(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("XGEN", "Activity::onResume");

        setupOrientation();

        this.engine.onResume();

        HelpshiftManager.onResume();

        PWPurchaseManager.onResume(this);
        AndroidVideoAdvertisementManager.onResume(this);
        AndroidObbPacksManager.onResume(this);

        AndroidApp.onResume(this);
        AndroidFunzayManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AndroidFacebookSDK.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("XGEN", "Activity::onPause");

        this.engine.onPause();
        AndroidInput.dismiss();

        PWPurchaseManager.onPause(this);
        AndroidVideoAdvertisementManager.onPause(this);
        AndroidFunzayManager.onPause();

        // Pausing also ends an intro that is still playing and restores full sound gain.
        finishIntroAndProceed();
    }

    /**
     * Can be called more than once: the manager is released and set to null the first time, so a
     * later call from the listener or onPause only sets the sound gain to 1 again.
     */
    private void finishIntroAndProceed()
    {
        if(this.introVideoManager != null)
        {
            this.introVideoManager.releasePlayerAndView();
            this.introVideoManager = null;
        }

        engine.setSoundGain(1.f);
    }

    @Override
    public void onStop() {
        Log.d("XGEN", "Activity::onStop");
        this.mGPGSHelper.onStop();
        AndroidInput.dismiss();
        PWPurchaseManager.onStop(this);
        AndroidObbPacksManager.onStop(this);

        this.engine.onStop();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("XGEN", "Activity::onDestroy");
        PWPurchaseManager.onDestroy(this);
        AndroidFunzayManager.onDestroy();
        SoundService.onDestroy(this);
        this.engine.onDestroy();

        super.onDestroy();

        // Set after super.onDestroy, so the next onCreate in this process takes the kill path.
        needKillProcess = true;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        checkIntent(intent);
        PWPurchaseManager.onNewIntent(this, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndroidSystemService.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The engine sees each result first, and super gets only the results the engine did not
        // handle; the managers below get every result.
        if (!this.engine.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        mGPGSHelper.onActivityResult(requestCode, resultCode, data);
        AndroidSystemService.onActivityResult(requestCode, resultCode, data);

        PWPurchaseManager.onActivityResult(this, requestCode, resultCode, data);
        AndroidVideoAdvertisementManager.onActivityResult(requestCode, resultCode, data);
        AndroidFunzayManager.onMainActivityResult(requestCode, resultCode, data);

        // An exception from the Facebook or VK handler is printed and goes no further.
        try
        {
            AndroidFacebookSDK.onActivityResult(requestCode, resultCode, data);
            AndroidVkSDK.onActivityResult(requestCode, resultCode, data);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The three download callbacks below go to AndroidObbPacksManager unchanged.
     */
    public void onDownloadStateChanged(int state)
    {
        AndroidObbPacksManager.onDownloadStateChanged(state);
    }

    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        AndroidObbPacksManager.onDownloadProgress(progress);
    }

    public void onServiceConnected(Messenger m)
    {
        AndroidObbPacksManager.onServiceConnected(m);
    }

    public void pauseVideo()
    {
        Log.d("XGEN", "Activity::pauseVideo");
    }

    public void resumeVideo()
    {
        Log.d("XGEN", "Activity::resumeVideo");
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Volume keys get the default handling, and immersive mode is applied again 500 ms later.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.makeWindowImmersive(getWindow());
                }
            }, 500);
            return super.onKeyDown(keyCode, event);
        }

        if(PWPurchaseManager.onKeyDown(this, keyCode, event))
            return true;

        // Other keys that the purchase manager does not take return false without super.onKeyDown,
        // so the Activity's default key handling is skipped here.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The engine's view holds focus and takes every key, so a shown Funzay overlay is asked
        // for Back first; the release of a Back press it took goes with it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // backToOverlay is set only on ACTION_DOWN and reused for the matching ACTION_UP: if
            // the overlay takes the down, the up is consumed too; if it declines, both go to
            // super.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                backToOverlay = AndroidFunzayManager.onKeyDown(event.getKeyCode(), event);
            if (backToOverlay)
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    public boolean usesCoverageAa() {
        return mUsesCoverageAa;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("XGEN", "Activity::onWindowFocusChanged");

        super.onWindowFocusChanged(hasFocus);

        // The screen stays on only while the window has focus.
        this.engine.getSurfaceViewAsSurfaceView().setKeepScreenOn(hasFocus);

        if (hasFocus)
            ViewUtils.makeWindowImmersive(getWindow());
    }
}
