/*
 * Robolectric tests that drive AddonDetailActivity through intents, clicks and activity results,
 * then read its views and the intents it starts. The screen is opened either by the ADDONID extra
 * or by a full add-on map under EXTRA_INFO, mostly for add-on 1001. The helpers fake an installed
 * game version, wait for the screen's downloads field, and click ActionSpans inside the
 * description. The default Locale is restored after each test because the translate test switches
 * it to Spanish.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import utils.ActionSpan;
import utils.JsonUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Detail screen (job 5) against the stand-in server: opening, links, history, menu, reference link. */
@RunWith(RobolectricTestRunner.class)
public class AddonDetailTest {

    /**
     * JUnit makes a new instance for each test, so this holds the locale in force before that test
     * ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The shadow package manager then reports this versionName for the game's package. 1.14.0 is
     * below the 1.16.0 the version notice names.
     */
    static void installMinecraft(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.mojang.minecraftpe";
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * setup() runs create, start and resume. The wait ends once the downloads field is non-null,
     * and the tests read the screen only after that.
     */
    static AddonDetailActivity open(Intent intent) {
        AddonDetailActivity a = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
        TestUtil.waitFor(() -> a.downloads != null);
        return a;
    }

    /** The add-on map as a list hands it on (same request and conversion as the list). */
    static HashMap<String, Object> listItem(String id) {
        HashMap<String, Object> query = new HashMap<>();
        query.put("addonid", id);
        List<HashMap<String, Object>> out = new ArrayList<>();
        // out.get(0) below needs this callback to have run before getAddons returns. Otherwise the
        // list is empty and get throws IndexOutOfBoundsException.
        ApiClient.getInstance().getAddons(query, (success, cursor, data) -> {
            try {
                // The first element of the returned JSONArray is copied into a HashMap, which
                // putExtra accepts as a Serializable under EXTRA_INFO.
                out.add(new HashMap<>(JsonUtils.toMap(((JSONArray) data).getJSONObject(0))));
            } catch (Exception e) {
                // JSONException is checked and the lambda cannot throw it, so it is rethrown
                // unchecked and fails the test.
                throw new RuntimeException(e);
            }
        });
        return out.get(0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void openedByIdShowsTitleImagesTagsVersionNoticeAndDownloads() {
        // An installed version older than the required one is the case in which the version notice
        // appears.
        installMinecraft("1.14.0");
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        assertEquals("Sample Furniture Pack", text(a.getWindow().getDecorView(), R.id.txt_title));
        // Exactly one thumbnail and the two type tags, in their listed order, are expected for
        // this add-on.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.layout_thumbnails)).getChildCount());
        ViewGroup tags = a.findViewById(R.id.layout_types);
        assertEquals("Furniture", text(tags.getChildAt(0), R.id.txt_type));
        assertEquals("Creative", text(tags.getChildAt(1), R.id.txt_type));
        ViewGroup notice = a.findViewById(R.id.layout_checked_versions);
        assertEquals("Requires Minecraft 1.16.0 or later", ((TextView) notice.getChildAt(0)).getText().toString());
        View row = a.downloadContentLayout.getChildAt(0);
        assertTrue(text(row, R.id.txt_ref_title).startsWith("(Behavior + Resource) - "));
        assertEquals("Download", text(row, R.id.txt_ref_type));
    }

    /** Taps the version notice, then the update button of the tested-version dialog. */
    static void tapUpdate(AddonDetailActivity a) {
        ((ViewGroup) a.findViewById(R.id.layout_checked_versions)).getChildAt(0).performClick();
        // getLatestDialog returns the tested-version dialog opened by the click above, since
        // nothing else shows a dialog in between.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_popup_update).performClick();
    }

    @Test
    public void updateOpensTheStoreAppElseTheStorePage() {
        installMinecraft("1.14.0");
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        tapUpdate(a);
        assertEquals("market://details?id=com.mojang.minecraftpe", shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // a device without a store app: the web page opens instead
        String page = "https://play.google.com/store/apps/details?id=com.mojang.minecraftpe";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapUpdate(a);
        assertEquals(page, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void reviewResultUpdatesAScreenOpenedByIdOnce() {
        installMinecraft("1.14.0");
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        a.findViewById(R.id.review_form).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReviewActivity.class.getName(), started.intent.getComponent().getClassName());
        HashMap<String, Object> rate = new HashMap<>();
        // A consistent rating summary: 7 reviews summing to 28 give an average of 28 / 7 = 4.0.
        rate.put("count", 7);
        rate.put("sum", 28.0);
        rate.put("avg", 4.0);
        // Delivers the result as ReviewActivity would, carrying the same add-on id the screen was
        // opened with.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_ADDON_ID", "1001").putExtra("RATE", rate));
        TestUtil.waitFor(() -> true);
        // The expected text comes from AddonUtils.formatIntNumber(7, true), so the check follows
        // whatever format that helper produces.
        assertEquals(AddonUtils.formatIntNumber(7, true), text(a.getWindow().getDecorView(), R.id.txt_review_count));
        // Thumbnails and the version notice still number one each, so handling the result did not
        // add their views a second time.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.layout_thumbnails)).getChildCount());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.layout_checked_versions)).getChildCount());
    }

    @Test
    public void openedFromAListRunsEveryDescriptionLinkAction() {
        HashMap<String, Object> item = listItem("1001");
        List<Map<String, Object>> links = (List<Map<String, Object>>) item.get("links");
        // Each link pairs an action type with a target and a value. The target is text that must
        // appear in the description to be linked; the value is what the action uses.
        links.add(link("open", "40", "https://app.example/addons/1001"));
        links.add(link("copy", "Adds", "copied value"));
        links.add(link("dialog", "blocks", "dialog value"));
        AddonDetailActivity a = open(new Intent().putExtra("EXTRA_INFO", item));
        ShadowActivity shadow = shadowOf(a);

        // "tutorial" comes from the add-on's own data, not the links added above. It opens
        // HelpActivity with the page URL as WEBVIEW_URL.
        click(a, "tutorial");
        Intent page = shadow.getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://files.example/minecraft/mcpe.html", page.getStringExtra("WEBVIEW_URL"));

        click(a, "40");
        assertEquals("https://app.example/addons/1001", shadow.getNextStartedActivity().getDataString());

        click(a, "Adds");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied value", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(a, "blocks");
        assertEquals("dialog value", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textView));

        // This target leads to another add-on, which is fetched before the screen is started for a
        // result. Hence the wait; that add-on arrives as its own EXTRA_INFO map.
        click(a, "Sample Village");
        TestUtil.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Map other = (Map) shadow.getNextStartedActivityForResult().intent.getSerializableExtra("EXTRA_INFO");
        assertEquals("Sample Village", other.get("title"));
    }

    static Map<String, Object> link(String type, String target, String value) {
        Map<String, Object> link = new HashMap<>();
        link.put("type", type);
        link.put("target", target);
        link.put("value", value);
        return link;
    }

    static void click(AddonDetailActivity a, String target) {
        Spanned text = (Spanned) a.descriptionView.getText();
        // indexOf takes the first occurrence, so the target's first appearance must be the linked
        // one. If no ActionSpan covers that range, the array is empty and [0] throws
        // ArrayIndexOutOfBoundsException.
        int at = text.toString().indexOf(target);
        text.getSpans(at, at + target.length(), ActionSpan.class)[0].onClick(a.descriptionView);
    }

    @Test
    public void versionHistoryOpensTheChangelogs() {
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        View history = a.findViewById(R.id.layout_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        history.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Opens HistoryActivity from the intent the tap produced, so the extras the detail screen
        // passes are what fill the list.
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = h.findViewById(R.id.list_review);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1.1", text(row, R.id.tv_version_string));
        assertEquals("Fixed chairs", text(row, R.id.tv_version_desc));
    }

    /** Opens the "More" dialog and taps the entry whose text starts with the given label. */
    static void menu(AddonDetailActivity a, String label) {
        a.findViewById(R.id.btn_right).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Matching by prefix lets a short label find an entry whose text continues after it; the
        // first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    @Test
    public void reportSendsAnAddonReport() {
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        menu(a, "Report");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("1001", intent.getStringExtra("ADDON_ID"));
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        // The address is filled before send (btn_right) is pressed, then the test waits for the
        // report screen to finish.
        r.addressInput.setText("me@example.com");
        r.findViewById(R.id.btn_right).performClick();
        TestUtil.waitFor(r::isFinishing);
        assertEquals("Reported. Thank you.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheShareLink() {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.twitter.android";
        target.activityInfo.name = "Share";
        // Registers an app for plain-text ACTION_SEND so the package manager can resolve the share
        // intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        menu(a, "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The started intent is a chooser. The actual share intent sits in its EXTRA_INTENT, with
        // the add-on's share link as EXTRA_TEXT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://app.example/addons/1001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void translateReplacesTheDescription() {
        // Locale and translate preference are both set before the screen opens. commit() stores
        // the preference synchronously, so it is in place when open() runs.
        Locale.setDefault(new Locale("es"));
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_MCPE_ADDONS", 0).edit()
                .putBoolean("PREF_TRANSLATE_ENABLE", true).commit();
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        menu(a, "Translate");
        // The test waits until the description text is replaced by the Spanish version.
        TestUtil.waitFor(() -> a.descriptionView.getText().toString().startsWith("Añade 40 bloques de muebles. Lee primero el tutorial."));
    }

    @Test
    public void referenceLinkHandsBackADownloadThatStarts() {
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        a.findViewById(R.id.txt_ref).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("https://creator.example/blocksmith", started.intent.getStringExtra("WEBVIEW_URL"));
        AdflyActivity page = Robolectric.buildActivity(AdflyActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        String url = "https://files.example/addons/1001/furniture.mcpack";
        // The page's WebViewClient claims the .mcpack file URL by returning true, and the page
        // then finishes with RESULT_OK.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Hands the page's result intent back to the detail screen. After this, the first download
        // row's label must change from Download to Install.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        View row = a.downloadContentLayout.getChildAt(0);
        TestUtil.waitFor(() -> text(row, R.id.txt_ref_type).equals("Install"));
    }
}
