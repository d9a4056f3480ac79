/*
 * Sets up process-wide state at launch. onCreate first stores the instance and context in static
 * fields. It then starts the Facebook SDK, configures Fresco with a bitmap memory cache that
 * MemoryCacheSupplier sizes from the device's memory class, registers the lifecycle tracker,
 * initializes preferences and ads, and derives the AppConfig build flags from the package name.
 * The static helpers isTablet and isLandscape read the screen configuration for activities that
 * change their layout or orientation.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.common.internal.Supplier;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.ads.MobileAds;

import utils.AdManager;
import utils.PrefsStore;

/**
 * The App class initializes the Facebook SDK, Fresco, preferences, ads and the build flags.
 */
public class MyApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate once the platform has created the application.
     */
    private static MyApplication instance;

    /**
     * Set to this first, then replaced with getApplicationContext() after Fresco starts.
     */
    private static Context appContext;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files while the base context is attached, before onCreate
        // runs.
        MultiDex.install(this);
    }

    public static MyApplication getInstance() {
        if (instance == null) {
            return instance = new MyApplication();
        }
        return instance;
    }

    /**
     * Handed to Fresco, which calls get() to read the bitmap memory cache limits.
     */
    public class MemoryCacheSupplier implements Supplier<MemoryCacheParams> {

        private ActivityManager activityManager;

        public MemoryCacheSupplier(ActivityManager activityManager) {
            this.activityManager = activityManager;
        }

        /**
         * Converts the memory class from MB to bytes. Below 32 MB it gives 4 MB, below 64 MB it
         * gives 6 MB, on SDK 9 or lower it gives 8 MB, and otherwise one sixth of the memory
         * class. For example, a 192 MB class gives a 32 MB cache.
         */
        private int computeMemoryCacheSize() {
            final int memoryClass = Math.min(activityManager.getMemoryClass() * ByteConstants.MB,
                    Integer.MAX_VALUE);
            if (memoryClass < (32 * ByteConstants.MB)) {
                return (4 * ByteConstants.MB);
            } else if (memoryClass < (64 * ByteConstants.MB)) {
                return (6 * ByteConstants.MB);
            } else if (Build.VERSION.SDK_INT <= 9) {
                return (8 * ByteConstants.MB);
            } else {
                return memoryClass / 6;
            }
        }

        @Override
        public MemoryCacheParams get() {
            if (Build.VERSION.SDK_INT >= 21) {
                // obtain memory cache size
                int cacheSize = computeMemoryCacheSize();
                // From API 21 the cache takes the computed size with the same 256 entries as on
                // older releases.
                return new MemoryCacheParams(cacheSize, 256, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            // Caps the cache at 256 entries; the last three Integer.MAX_VALUE limits leave the
            // eviction queue and single entry size unbounded.
            return new MemoryCacheParams(
                    computeMemoryCacheSize(),
                    256,
                    Integer.MAX_VALUE,
                    Integer.MAX_VALUE,
                    Integer.MAX_VALUE);
        }
    }

    /**
     * Performs setup for the following ::
     *      Facebook SDK
     *      Fresco image pipeline
     *      Activity lifecycle tracking
     *      Preferences
     *      Mobile ads and interstitial ads
     *      Build flags depending on the package name
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;

        FacebookSdk.sdkInitialize(this);

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        
        // The config must be built before Fresco.initialize and turns on downsampling, the disk
        // cache and the custom memory cache.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setDownsampleEnabled(true)
                .setDiskCacheEnabled(true)
                .setBitmapMemoryCacheParamsSupplier(new MemoryCacheSupplier(activityManager))
                .build();
        
        Fresco.initialize(getApplicationContext(), config);

        appContext = getApplicationContext();

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        PrefsStore.getInstance().init(this);

        // Mobile Ads is initialized before the first interstitial is requested on the next line.
        MobileAds.initialize(this);

        AdManager.getInstance(this).loadInterstitialAd();

        // A package name containing "amazon" sets isAmazonBuild, and one that also contains
        // "underground" turns ads off; any other package leaves adsEnabled unchanged.
        if (getPackageName().contains("amazon")) {
            AppConfig.isAmazonBuild = true;
            if (getPackageName().contains("underground"))
                AppConfig.adsEnabled = false;
        } else
            AppConfig.isAmazonBuild = false;
        
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isTablet(Context context) {
        // Compares only the screen size bits, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        try {
            return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        } catch (NullPointerException e) {
            // A null context or null resources gives false instead of throwing.
            return false;
        }
    }

}
