/*
 * Shows one native ad taken from NativeAdManager in a full-screen layout with a close button, and
 * hides the action bar, control overlay and system bars. If no ad is waiting the activity finishes
 * at once. Hiding runs on a Handler: scheduleHide posts hideControls, which hides the bar and
 * controls and then, 300 ms later, applies the immersive system UI flags. The back key skips
 * default handling, so the close button is the intended way out.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Full-screen activity that shows a native ad and hides the system UI.
 */
public class FullscreenAdsActivity extends AppCompatActivity {
    /**
     * Created during construction, so its runnables run on the main thread.
     */
    private final Handler hideHandler = new Handler();
    /**
     * IMMERSIVE_STICKY lets a swipe reveal the bars briefly, after which they hide again without
     * the app acting.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar
            fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    public View fullscreenContent;
    public View controlsView;
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * A null ad ends the activity before any view work. The ad view is inflated with the container
     * for layout parameters but not attached, then populated and added, and only when inflation
     * returned a view.
     */
    private void loadNativeAd() {
        NativeAd mNativeAd = NativeAdManager.getInstance().pollFullscreenNative();
        if (mNativeAd == null) {
            finish();
            return;
        }
        ViewGroup adContainer = findViewById(R.id.ads_container);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        NativeAdView mNativeAdView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, adContainer, false);
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Interstitial Debug] Fullscreen Native activity init (Unified Ad)" + mNativeAd + " :: " + mNativeAdView);

        if (mNativeAdView != null) {
            NativeAdManager.getInstance().populateAdView(mNativeAd, mNativeAdView);
            adContainer.addView(mNativeAdView);
        }
    }

    /**
     * Removing the pending hide first keeps only the latest request: scheduleHide(100) then
     * scheduleHide(0) hides once, immediately.
     */
    public void scheduleHide(int delay) {
        hideHandler.removeCallbacks(hideControlsRunnable);

        hideHandler.postDelayed(hideControlsRunnable, delay);
    }

    /**
     * Removing a pending show keeps it from bringing the controls back after this hide; the system
     * bars go 300 ms later.
     */
    public void hideControls() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);

        hideHandler.removeCallbacks(showControlsRunnable);
        hideHandler.postDelayed(hideSystemUiRunnable, 300);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_ads);


        // Phones are locked to portrait; tablets keep free rotation.
        if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        controlsView = findViewById(R.id.fullscreen_content_controls);
        fullscreenContent = findViewById(R.id.fullscreen_content);
        fullscreenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Interstitial Debug] Fullscreen clicked.. background");
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadNativeAd();


    }

    /**
     * For the back key super.onKeyDown is skipped, so the default back handling that starts there
     * does not run; other keys keep default behavior.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide shortly after the activity has been created.
        scheduleHide(100);

    }

    /**
     * Hides at once whenever the activity returns to the foreground, since the bars may have
     * reappeared.
     */
    @Override
    public void onResume() {
        super.onResume();
        scheduleHide(0);
    }
}
