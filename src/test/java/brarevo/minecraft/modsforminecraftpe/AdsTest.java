package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brarevo.minecraft.modsforminecraftpe.request.RequestAddonsDetailActivity;
import utils.AdConsent;
import utils.AdHelper;
import utils.AdManager;
import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads and consent against the ad stand-ins (they never fill): the test plays the ad network where
 * an ad must arrive, and records the consent each native-ad batch is requested with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVerifyPackage.class, AdsTest.ShadowAdLoader.class, AdsTest.ShadowRequestBuilder.class})
public class AdsTest {

    // The consent check loads this URL into its WebView, and link() fetches the same page to find
    // its answer links.
    static final String PAGE = "https://app-site.example/consentform.html";

    /** Records whether each native-ad batch is asked for as non-personalized. */
    @Implements(AdLoader.class)
    public static class ShadowAdLoader {
        /**
         * Static, so entries from earlier tests remain until a test clears the list.
         */
        static final List<Boolean> npaAtLoad = new ArrayList<>();

        @Implementation
        protected void loadAds(AdRequest adRequest, int count) {
            // Reads consent at the moment of the call; the replaced method sends no request.
            npaAtLoad.add(AdConsent.getInstance().isNonPersonalized());
        }
    }

    private MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the consent check as MainActivity does and returns the page's WebView, if one opened. */
    private WebView consentCheck(MainActivity main) {
        AdConsent.getInstance().init(main);
        // Idling the main looper runs posted work, so any dialog the check opens is already
        // showing before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        // Only a dialog still showing whose content root holds a WebView counts. Null means no
        // page opened, which the tests use to prove no one is asked again.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            if (dialog.isShowing() && content instanceof WebView)
                return (WebView) content;
        }
        return null;
    }

    /** The consent:// link the stand-in's page offers for a choice, as a tap on it reaches the app. */
    private static String link(String status) throws IOException {
        String page = new String(new URL(PAGE).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("href=\"(consent://[^\"]*status=" + status + ")\"").matcher(page);
        assertTrue(m.find());
        return m.group(1);
    }

    private static boolean eeaChecked(Activity a) {
        return a.getSharedPreferences("PREF_MCPE_ADDONS", 0).getBoolean("EEA_CHECKED", false);
    }

    @Test
    public void unknownConsentInEeaOpensThePageAndAPersonalizedAnswerIsStored() throws IOException {
        MainActivity main = openMain();
        WebView web = consentCheck(main);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Calling onPageFinished makes the app load a javascript: call that passes the form its
        // settings, including the privacy page.
        client.onPageFinished(web, PAGE);
        String call = shadowOf(web).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:setUpConsentDialog({\"args\":{\"info\":"));
        assertTrue(call, call.contains("privacy.html"));

        assertTrue(client.shouldOverrideUrlLoading(web, link("personalized")));
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
        assertTrue(eeaChecked(main));
        assertFalse(AdConsent.getInstance().isNonPersonalized());

        // A stored answer is not asked again.
        assertNull(consentCheck(main));
    }

    @Test
    public void nonPersonalizedAnswerReloadsAdsWithItAndEeaDisagreeDeletesTheRegistration() throws Exception {
        MainActivity main = openMain();
        // Signed in as u1 so the later registration delete has a user to address.
        TestUtil.signIn(main, "u1");
        WebView web = consentCheck(main);
        // Cleared after the check, so only loads caused by the answer are recorded.
        ShadowAdLoader.npaAtLoad.clear();

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("non_personalized")));
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
        // The answer triggers exactly one native batch, already requested as non-personalized.
        assertEquals(List.of(true), ShadowAdLoader.npaAtLoad);

        // The latest dialog is the one this answer opened; it is showing while EEA_CHECKED is
        // still false.
        Dialog eea = ShadowDialog.getLatestDialog();
        assertTrue(eea.isShowing());
        assertFalse(eeaChecked(main));
        List<URI> deletes = new ArrayList<>();
        // The default ResponseCache is consulted with the method and URI of HttpURLConnection
        // requests, so it records DELETEs. Returning null lets each request go out uncached.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (method.equals("DELETE"))
                    deletes.add(uri);
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            eea.findViewById(R.id.btn_cancel).performClick();
            TestUtil.waitFor(() -> eeaChecked(main));
        } finally {
            ResponseCache.setDefault(null);
        }
        assertFalse(eea.isShowing());
        // Exactly one DELETE to /5/user/u1 is expected, and its registration_id query parameter
        // must be this device's FirebaseInstanceId token.
        assertEquals(1, deletes.size());
        assertEquals("/5/user/u1", deletes.get(0).getPath());
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                Uri.parse(deletes.get(0).toString()).getQueryParameter("registration_id"));
    }

    // Loads nothing. It counts show calls and keeps the callback so the test can dismiss the ad
    // itself.
    static class TestInterstitial extends InterstitialAd {
        FullScreenContentCallback callback;
        int shows;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shows++;
        }
    }

    @Test
    public void interstitialShowsOnlyAfterTwoOpensAndOutsideTheCooldownAndTheCallerGoesOnEachTime() {
        MainActivity main = openMain();
        AdManager ads = AdManager.getInstance(main);
        ads.resetOpenCount();
        int[] closed = {0};
        AdHelper.handlePurchase(() -> closed[0]++, main);
        // With no ad loaded, the listener runs before handlePurchase returns.
        assertEquals("no ad loaded: the caller goes on at once", 1, closed[0]);

        TestInterstitial ad = new TestInterstitial();
        ((InterstitialAdLoadCallback) ReflectionHelpers.getField(ads, "interstitialLoadCallback")).onAdLoaded(ad);
        ads.resetOpenCount();

        // After the reset, call one runs the listener (closed 2) without showing, call two with a
        // null listener also skips the ad, and call three shows it.
        AdHelper.handlePurchase(() -> closed[0]++, main);
        assertEquals("too few opens: the caller goes on at once", 2, closed[0]);
        AdHelper.handlePurchase(null, main);
        assertEquals(0, ad.shows);
        AdHelper.handlePurchase(() -> closed[0]++, main);
        assertEquals(1, ad.shows);
        // While the ad is up the listener is held back; dismissing the ad runs it, taking closed
        // to 3.
        assertEquals("the ad is up", 2, closed[0]);
        ad.callback.onAdDismissedFullScreenContent();
        assertEquals("the ad is dismissed", 3, closed[0]);

        shadowOf(Looper.getMainLooper()).idle();
        AdHelper.handlePurchase(null, main);
        AdHelper.handlePurchase(() -> closed[0]++, main);
        // Two more calls right after the dismissal show nothing and run the listener at once.
        assertEquals("cool-down", 1, ad.shows);
        assertEquals("cool-down: the caller goes on at once", 4, closed[0]);

        // After 20 simulated seconds, one further call is enough to show the ad again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AdHelper.handlePurchase(null, main);
        assertEquals(2, ad.shows);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    }

    // Only the headline carries a value, which is what the test reads back from the ad view.
    static class TestNativeAd extends NativeAd {
        public String getHeadline() { return "Test ad"; }
        public String getBody() { return null; }
        public String getCallToAction() { return null; }
        public String getPrice() { return null; }
        public String getStore() { return null; }
        public Double getStarRating() { return null; }
        public Image getIcon() { return null; }
        public MediaContent getMediaContent() { return () -> null; }
        public ResponseInfo getResponseInfo() { return () -> null; }
    }

    @Test
    public void suggestionPageOfAnAdEntryAsksForItsAd() {
        // A list entry marked ADS, with an ad unit id and a size, placed in the add-on list of
        // request item 501.
        HashMap ad = new HashMap();
        ad.put("ADS", true);
        ad.put("ID", 1);
        ad.put("AD_UNIT_ID", "suggestion-unit");
        ad.put("WIDTH", 2000);
        ad.put("HEIGHT", 2000);
        HashMap item = new HashMap();
        item.put("id", "501");
        item.put("addons", new ArrayList<>(List.of(ad)));
        ShadowAdLoader.npaAtLoad.clear();
        Robolectric.buildActivity(RequestAddonsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RequestAddonsDetailActivity.class).putExtra("ITEM", item)).setup();
        // Opening the page must load exactly one native batch for the single ad entry.
        assertEquals(1, ShadowAdLoader.npaAtLoad.size());
    }

    @Test
    public void fullscreenAdShowsAQueuedAdAndHidesItsControls() {
        MainActivity main = openMain();
        // With no native ad queued, the fullscreen screen finishes at once.
        assertTrue("nothing queued", Robolectric.buildActivity(FullscreenAdsActivity.class).setup().get().isFinishing());

        NativeAdManager.getInstance().initFullscreenNative(main);
        // Puts a test ad straight into the manager's queue after initFullscreenNative.
        NativeAdManager.getInstance().fullscreenNativeAds.add(new TestNativeAd());
        FullscreenAdsActivity screen = Robolectric.buildActivity(FullscreenAdsActivity.class).create().start().postCreate(null).get();
        assertFalse(screen.isFinishing());
        NativeAdView adView = (NativeAdView) ((ViewGroup) screen.findViewById(R.id.ads_container)).getChildAt(0);
        assertEquals("Test ad", ((TextView) adView.getHeadlineView()).getText().toString());

        assertEquals(View.VISIBLE, screen.controlsView.getVisibility());
        // Controls are visible at first and gone after 100 ms; after 300 ms more, the fullscreen
        // system UI flag is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, screen.controlsView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue((screen.fullscreenContent.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Records the "npa" extra of each ad request that is given one. */
    @Implements(AdRequest.Builder.class)
    public static class ShadowRequestBuilder {
        /**
         * Static like npaAtLoad, so it needs clearing too; requests built without an extras bundle
         * add nothing here.
         */
        static final List<String> npa = new ArrayList<>();
        @RealObject
        AdRequest.Builder builder;

        @Implementation
        protected AdRequest.Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            npa.add(extras.getString("npa"));
            // Returns the real builder so chained calls keep working; because the method is
            // replaced, the bundle itself is not attached.
            return builder;
        }
    }

    @Test
    public void rewardedAndInterstitialRequestsKeepANonPersonalizedChoice() {
        MainActivity main = openMain();
        AdConsent.getInstance().init(main);
        // The status is set after init, so both loads below see NON_PERSONALIZED.
        ConsentInformation.getInstance(main).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        ShadowRequestBuilder.npa.clear();
        NativeAdManager.getInstance().initRewarded(main);
        NativeAdManager.getInstance().loadInterstitialAds(main);
        // One request each from the rewarded and the interstitial load, both carrying npa "1".
        assertEquals(List.of("1", "1"), ShadowRequestBuilder.npa);
    }

    static class TestRewarded extends RewardedAd {
        FullScreenContentCallback callback;
        int shows;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity, OnUserEarnedRewardListener listener) {
            shows++;
        }
    }

    @Test
    public void aDismissedRewardedAdMakesWayForTheNextOne() {
        MainActivity main = openMain();
        NativeAdManager ads = NativeAdManager.getInstance();
        ads.initRewarded(main);
        // Cleared so the queue holds only the two test ads, fed in the order first, then second.
        ads.rewardedAds.clear();
        RewardedAdLoadCallback callback = ReflectionHelpers.getField(ads, "rewardedLoadCallback");
        TestRewarded first = new TestRewarded();
        TestRewarded second = new TestRewarded();
        callback.onAdLoaded(first);
        callback.onAdLoaded(second);

        // showRewarded is private, so it is called by reflection. The first call shows the first
        // ad; after that ad is dismissed, the second call shows the second.
        ReflectionHelpers.callInstanceMethod(ads, "showRewarded", ClassParameter.from(Activity.class, main));
        first.callback.onAdDismissedFullScreenContent();
        ReflectionHelpers.callInstanceMethod(ads, "showRewarded", ClassParameter.from(Activity.class, main));
        assertEquals(1, first.shows);
        assertEquals(1, second.shows);
    }

    @Test
    public void aClosedDetailScreenNoLongerHoldsItsInterstitial() {
        Intent intent = new Intent().putExtra("EXTRA_INFO", AddonDetailTest.listItem("1001"));
        // Ads are on only while the screen is set up, and are reset in finally so later tests run
        // without ads.
        AppConfig.adsEnabled = true; // a build with ads
        ActivityController<AddonDetailActivity> detail;
        try {
            detail = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup();
        } finally {
            AppConfig.adsEnabled = false;
        }
        NativeAdManager ads = NativeAdManager.getInstance();
        ((InterstitialAdLoadCallback) ReflectionHelpers.getField(ads, "interstitialLoadCallback")).onAdLoaded(new TestInterstitial());
        assertTrue(ads.interstitialMap.containsKey(detail.get()));

        // Taking the screen through pause, stop and destroy must remove its entry.
        detail.pause().stop().destroy();
        assertFalse(ads.interstitialMap.containsKey(detail.get()));
    }
}
