/*
 * Manages one shared set of AdMob interstitial, rewarded and native ads, plus a package-name
 * check. The private constructor sets up the load callbacks and starts the first interstitial and
 * rewarded loads. Each dismiss callback reloads its own ad type and then runs the close listener
 * that showInterstitialAd stored. An interstitial needs three things before it shows: a loaded ad,
 * a persisted open counter in PrefsStore that has reached minOpenCount, and a finished 20-second
 * cooldown tracked in a static flag. Native ads build up in a list that is published through
 * LiveData once a batch finishes loading.
 */
package utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import brarevo.minecraft.modsforminecraftpe.MyApplication;

public class AdManager {

    @FunctionalInterface
    public interface AdCloseListener {
        void onClosed();
    }

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AdManager instance;
    /**
     * Static, so all callers share one cooldown state; it is false while the timer from
     * startCooldownTimer is running.
     */
    private static boolean canShowAd = true;

    /**
     * Holds the application context, so the singleton does not keep an Activity alive.
     */
    private Application application;
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd;
    /**
     * Grows by one for each loaded native ad; nativeAdsLiveData publishes it as a read-only view.
     */
    private List<NativeAd> nativeAds = new ArrayList<>();
    private androidx.lifecycle.MutableLiveData<List<NativeAd>> nativeAdsLiveData = new androidx.lifecycle.MutableLiveData<>();
    private AdLoader nativeAdLoader;

    /**
     * The load callbacks are built once and passed to every load, so first loads and retries are
     * handled the same way.
     */
    private InterstitialAdLoadCallback interstitialLoadCallback;
    private RewardedAdLoadCallback rewardedLoadCallback;

    /**
     * These counters cap reloads after a failure at six attempts. The interstitial and native
     * counters go up on each load request, while the rewarded counter goes up on each failure.
     */
    private int interstitialRetryCount = 0;
    private int rewardedRetryCount = 0;
    private int nativeRetryCount = 0;

    private long cooldownMillis = 20000;
    private int minOpenCount = 2;
    /**
     * showInterstitialAd sets this just before showing, and both the interstitial and the rewarded
     * dismiss callbacks call it.
     */
    private AdCloseListener pendingCloseListener;

    private AdManager(Context context) {
        application = (Application) context.getApplicationContext();

        // Each setup method assigns its load callback before it issues the first load, so ads
        // start loading as soon as the singleton exists.
        setupRewardedCallbacks(application);
        setupInterstitialCallbacks(application);

        // Starts as an empty list, so observers get an empty list rather than null before the
        // first batch arrives.
        nativeAdsLiveData.setValue(Collections.emptyList());
        nativeAdLoader = new AdLoader.Builder(application, "YOUR_NATIVE_AD_UNIT_ID")
                .forNativeAd(ad -> {
                    onNativeAdLoaded(ad);
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("AppVerifier", "Fire onAdFailedToLoad: Could n ot load the native ad with the error" + loadAdError);
                        // Retries only when no other load is running, no native ad is held yet and
                        // fewer than six requests have been made; loadNativeAds raises that count.
                        if (!nativeAdLoader.isLoading() &&
                                nativeAds.isEmpty() && nativeRetryCount < 6) {
                            loadNativeAds();
                        }
                    }
                }).build();
        // Seeds the not-loaded counter with 3; resetNotLoadedCount sets it back to 0 after a show.
        PrefsStore.getInstance().put("INTERSTITIAL_AD_NOT_LOADED_WHEN_IT_REQUESTED_TO_SHOW", 3);
    }

    /**
     * With minOpenCount at 2, a stored count of 0 or 1 blocks a show and a count of 2 or more
     * allows it.
     */
    private boolean hasReachedOpenCount() {
        int openCount = PrefsStore.getInstance().get("OPEN_MAP_ITEM_DETAIL_COUNT", Integer.class);
        return openCount >= minOpenCount;
    }

    /**
     * Ticks every second for cooldownMillis (20 s) and keeps canShowAd false; onFinish sets it to
     * true so the next showInterstitialAd can display.
     */
    private void startCooldownTimer() {
        new CountDownTimer(cooldownMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                canShowAd = false;
            }

            public void onFinish() {
                canShowAd = true;
            }
        }.start();
    }

    private void setupInterstitialCallbacks(Application application) {
        FullScreenContentCallback interstitialCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                loadInterstitialAd(); // Load a new interstitial ad when the current one is dismissed
                // The stored close listener runs once the interstitial has been dismissed.
                if (pendingCloseListener != null) {
                    pendingCloseListener.onClosed();
                }
            }
        };
        interstitialLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                // A successful load resets the retry budget, so a later run of failures gets six
                // fresh attempts.
                interstitialRetryCount = 0;
                interstitialAd = ad;
                // Attaching the callback to each new ad makes its dismissal trigger the reload and
                // the close listener.
                interstitialAd.setFullScreenContentCallback(interstitialCallback);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // loadInterstitialAd raises the counter on each request, so retries stop after six
                // failures in a row, or sooner if there is no network and the request is skipped.
                if (interstitialRetryCount < 6) {
                    loadInterstitialAd();
                }
            }
        };
        loadInterstitialAd(); // first load
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, which
     * is 32 characters for the 16-byte digest. On NoSuchAlgorithmException it returns the same
     * fixed constant that verifyPackage compares against.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF treats the byte as unsigned: byte -1 becomes 255, giving "ff",
                // and byte 10 gives "a", which the loop below pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "68ac2bd4ff390ce1d0f248bb2c3c00d3";
    }

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    /**
     * Uses a fixed package name when MyApplication.getInstance() is null and the call throws
     * NullPointerException.
     */
    private static String getPackageNameSafe() {
        String packageName;
        try {
            packageName = MyApplication.getInstance().getPackageName();
        } catch (NullPointerException e) {
            packageName = "com.example.modsapp";
        }
        return packageName;
    }

    /**
     * Compares the MD5 of the package name with a fixed digest, ignoring case. A mismatch throws a
     * RuntimeException with no message, so the method can only return true.
     */
    public static boolean verifyPackage() {
        boolean expectation = "68ac2bd4ff390ce1d0f248bb2c3c00d3".equalsIgnoreCase(md5(getPackageNameSafe()));
        if (!expectation) {
            throw new RuntimeException();
        } else {
            return expectation;
        }
    }

    /**
     * The loader delivers ads one at a time, and the list is published only once isLoading is
     * false, after the last ad of the batch.
     */
    private void onNativeAdLoaded(NativeAd nativeAd) {
        nativeAds.add(nativeAd);
        if (!nativeAdLoader.isLoading()) {
            nativeAdsLiveData.setValue(Collections.unmodifiableList(nativeAds));
        }
    }

    /**
     * Asks for two native ads per call and counts the request, but does nothing without a network
     * connection.
     */
    public void loadNativeAds() {
        if (NetworkUtils.isNetworkAvailable(application)) {
            nativeRetryCount++;
            Log.d("AppVerifier", "loading native ads: " + nativeRetryCount);
            nativeAdLoader.loadAds(new AdRequest.Builder()
                    .build(), 2);
        }
    }

    public void resetOpenCount() {
        PrefsStore.getInstance().put("OPEN_MAP_ITEM_DETAIL_COUNT", 0);
    }

    public void resetNotLoadedCount() {
        PrefsStore.getInstance().put("INTERSTITIAL_AD_NOT_LOADED_WHEN_IT_REQUESTED_TO_SHOW", 0);
    }

    /**
     * Shows only when an ad is loaded, enough opens have been counted and the cooldown has
     * expired. If no ad is shown, the listener is called at once; after a show, it is called when
     * the ad is dismissed. The open count is incremented on every call, whatever the outcome.
     */
    public void showInterstitialAd(AdCloseListener onClosed, Activity activity) {
        if (interstitialAd != null) {
            if (hasReachedOpenCount()) {
                if (canShowAd) {
                    // Stored so that the dismiss callback runs it after the user closes the ad,
                    // not now.
                    pendingCloseListener = onClosed;
                    Log.d("AppVerifier", "Interstitial Ads is going to be SHOWED");
                    interstitialAd.show(activity);
                    // Starts loading the next interstitial straight away, while the current one is
                    // still on screen.
                    loadInterstitialAd();
                    startCooldownTimer();
                    // Both counters start over, so the next show again needs minOpenCount opens.
                    resetOpenCount();
                    resetNotLoadedCount();
                } else {
                    Log.d("AppVerifier", "timing does not meet to show Interstitial Ads: ");
                    if (onClosed != null) {
                        onClosed.onClosed();
                    }
                }
            } else {
                Log.d("AppVerifier", "counting does not meet to show Interstitial Ads: ");
                if (onClosed != null) {
                    onClosed.onClosed();
                }
            }
        } else {
            if (onClosed != null) {
                onClosed.onClosed();
            }
        }
        // Runs after every branch, including a show. With the count starting at 0, calls 1 and 2
        // skip and raise it to 2, and call 3 shows, resets it to 0 and leaves it at 1. Call 4 then
        // skips and raises it to 2, so call 5 can show if the cooldown has ended.
        incrementOpenCount();
    }

    /**
     * Builds the rewarded dismiss and load callbacks and then issues the first rewarded load; the
     * constructor calls it with the application context.
     */
    public void setupRewardedCallbacks(Context context) {
        FullScreenContentCallback rewardedCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                loadRewardedAd(); // Load a new rewarded ad when the current one is dismissed
                if (pendingCloseListener != null) {
                    pendingCloseListener.onClosed();
                }
            }
        };

        rewardedLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardAd) {
                super.onAdLoaded(rewardAd);
                // A successful load resets the failure count, so later failures get six new
                // retries.
                rewardedRetryCount = 0;
                rewardedAd = rewardAd;
                rewardedAd.setFullScreenContentCallback(rewardedCallback);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("AppVerifier", "onRewardedVideoAdFailedToLoad after number of try: " + rewardedRetryCount);
                // Unlike the interstitial path, the counter is raised here on each failure, so
                // retries stop after six failed reloads.
                if (rewardedRetryCount < 6) {
                    rewardedRetryCount++;
                    loadRewardedAd();
                }
            }
        };

        loadRewardedAd(); // first load
    }

    public void incrementOpenCount() {
        // Adds one to the stored open count that hasReachedOpenCount reads.
        int currentCount = PrefsStore.getInstance().get("OPEN_MAP_ITEM_DETAIL_COUNT", Integer.class);
        PrefsStore.getInstance().put("OPEN_MAP_ITEM_DETAIL_COUNT", currentCount + 1);
    }

    /**
     * Each request counts toward the six-attempt limit checked by the failure callback. With no
     * network, neither the request nor the count happens, and that also ends a retry chain.
     */
    public void loadInterstitialAd() {
        if (NetworkUtils.isNetworkAvailable(application)) {
            interstitialRetryCount++;
            Log.d("AppVerifier", "loading Interstitial Ads: " + interstitialRetryCount);
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(application, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, interstitialLoadCallback);
        }
    }

    /**
     * Loads without a network check; the result goes to rewardedLoadCallback, which stores the ad
     * or retries.
     */
    private void loadRewardedAd() {
        RewardedAd.load(application, "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(), rewardedLoadCallback);
    }
}
