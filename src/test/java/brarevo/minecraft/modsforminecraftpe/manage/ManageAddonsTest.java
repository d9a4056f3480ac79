/*
 * Tests the manage tab, a Fragment named ManageAddonsActivity inside MainActivity, against files
 * on Robolectric's file system. download() looks up an add-on through ApiClient, fetches its first
 * file through DownloadManager and stores the add-on record; reload() then taps btn_right so the
 * list reads what is on disk. Rows are built by calling the list adapter's getView, so titles,
 * types and buttons can be checked and clicked without a laid-out ListView. The installed tab
 * lists pack folders under games/com.mojang on external storage and deletes one only after the
 * confirmation dialog's positive button.
 */
package brarevo.minecraft.modsforminecraftpe.manage;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import brarevo.minecraft.modsforminecraftpe.AddonDetailActivity;
import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.DownloadManager;
import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.ModInfo;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.TestUtil;
import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The manage tab (ManageAddonsActivity, a Fragment) hosted in MainActivity's pager, with files
 * downloaded from the stand-in server through DownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVerifyPackage.class)
public class ManageAddonsTest {

    MainActivity main;
    ManageAddonsActivity tab;

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // There is no break, so the last matching fragment is kept; the pager is not moved
            // because the tab is used through its fields.
            if (f instanceof ManageAddonsActivity) tab = (ManageAddonsActivity) f;
        }
    }

    /** Downloads the add-on's file as the detail screen does and stores the add-on as ModInfo.store does. */
    File download(String addonId) throws Exception {
        HashMap<String, Object> query = new HashMap<>();
        query.put("addonid", addonId);
        Object[] answer = new Object[1];
        // The callback must have run before the next line, leaving a JSONArray whose first element
        // is the add-on.
        ApiClient.getInstance().getAddons(query, (ok, cursor, data) -> answer[0] = data);
        JSONObject addon = ((JSONArray) answer[0]).getJSONObject(0);
        JSONObject file = addon.getJSONArray("downloads").getJSONObject(0);
        // The path DownloadManager chooses for this add-on id and file url; the same path is
        // returned so tests can check the file afterwards.
        String path = DownloadManager.getInstance().getFilePath(main, addonId, file.getString("url"));
        // startDownload must accept the task; the file's md5 is passed with it and no listener.
        assertTrue(DownloadManager.getInstance().startDownload(file.getString("url"), path, file.getString("md5"), null));
        // The download counts as ended once its url leaves the tasks map; success is not checked
        // here.
        TestUtil.waitFor(() -> !DownloadManager.getInstance().tasks.containsKey(file.optString("url")));
        // Parses the add-on JSON into ModInfo and stores it, which gives the listed row its stored
        // title.
        new Gson().fromJson(addon.toString(), ModInfo.class).store(main);
        return new File(path);
    }

    ListAdapter rows() {
        return tab.addonList.getAdapter();
    }

    View row(int position) {
        // Passes null as convertView so each call inflates a new row for the given position.
        return rows().getView(position, null, tab.addonList);
    }

    void reload() {
        tab.rootView.findViewById(R.id.btn_right).performClick();
        // The condition is already true, so this only gives pending work one pass of
        // TestUtil.waitFor before rows are read.
        TestUtil.waitFor(() -> true);
    }

    @Test
    public void listsDownloadedAddonsWithStoredTitlesFiltersOpensAndRemoves() throws Exception {
        open();
        File pack = download("1001");
        File world = download("1002");
        reload();
        // Both downloaded files are listed.
        assertEquals(2, rows().getCount());
        String shown = "";
        for (int i = 0; i < 2; i++) {
            shown += ((TextView) row(i).findViewById(R.id.txt_addon_title)).getText() + ";";
        }
        assertTrue(shown, shown.contains("Sample Furniture Pack;") && shown.contains("Sample Village;"));

        Spinner filter = tab.rootView.findViewById(R.id.dd_filter);
        // Finds the filter's position by looking up mcworld in the tab's filterItems, so the test
        // does not depend on the order of the entries.
        filter.setSelection(Arrays.asList(tab.filterItems).indexOf("mcworld"));
        TestUtil.waitFor(() -> rows().getCount() == 1);
        assertEquals("mcworld", ((TextView) row(0).findViewById(R.id.txt_addon_type)).getText().toString());

        // Clicking the world's row opens AddonDetailActivity with its id under ADDONID.
        tab.addonList.performItemClick(row(0), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(AddonDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("ADDONID"));

        // Uninstall deletes only the world's file and its row at once, leaving the pack file and
        // the stored record for 1001.
        row(0).findViewById(R.id.btn_uninstall).performClick();
        assertFalse(world.exists());
        assertEquals(0, rows().getCount());
        assertTrue(pack.exists());
        assertEquals(1, AddonUtils.getStoredAddons(main).size());
        assertEquals("1001", AddonUtils.getStoredAddons(main).get(0).getId());
    }

    @Test
    public void searchWithNoMatchKeepsTheStoredAddonAndAFileWithoutExtensionIsListed() throws Exception {
        open();
        download("1001");
        // A file named readme with no extension, placed in the same Download directory, must still
        // be listed.
        File loose = new File(DownloadManager.getInstance().getDownloadDir(main, "Download"), "readme");
        assertTrue(loose.createNewFile());
        reload();
        assertEquals(2, rows().getCount());

        ((EditText) tab.rootView.findViewById(R.id.etxt_search)).setText("qqzzxx");
        tab.rootView.findViewById(R.id.btn_search).performClick();
        // A search that matches nothing empties the list but must keep the stored add-on record.
        TestUtil.waitFor(() -> rows().getCount() == 0);
        assertEquals(1, AddonUtils.getStoredAddons(main).size());

        ((EditText) tab.rootView.findViewById(R.id.etxt_search)).setText("");
        // An empty query brings back both rows.
        tab.rootView.findViewById(R.id.btn_search).performClick();
        TestUtil.waitFor(() -> rows().getCount() == 2);
        String shown = "";
        for (int i = 0; i < 2; i++) {
            // Each row contributes its title and name, so the readme file must appear in the name
            // column.
            shown += ((TextView) row(i).findViewById(R.id.txt_addon_title)).getText() + ";"
                    + ((TextView) row(i).findViewById(R.id.txt_addon_name)).getText() + ";";
        }
        assertTrue(shown, shown.contains("Sample Furniture Pack;") && shown.contains(";readme;"));
    }

    @Test
    public void installedTabListsTheGamePackFoldersAndUninstallsAfterConfirmation() throws Exception {
        open();
        // Two pack folders, one behavior and one resource, each with a manifest.json, are laid out
        // as the installed tab reads them.
        File games = new File(Environment.getExternalStorageDirectory(), "games/com.mojang");
        File behavior = new File(games, "behavior_packs/Furniture");
        File resource = new File(games, "resource_packs/Textures");
        for (File pack : new File[]{behavior, resource}) {
            // mkdirs returns true only when it creates the folders, so the check also proves they
            // did not exist before.
            assertTrue(pack.mkdirs());
            assertTrue(new File(pack, "manifest.json").createNewFile());
        }
        tab.rootView.findViewById(R.id.tab_installed).performClick();
        TestUtil.waitFor(() -> rows().getCount() == 2);

        Spinner filter = tab.rootView.findViewById(R.id.dd_filter);
        // The Resource filter leaves only the resource pack folder.
        filter.setSelection(Arrays.asList(tab.filterItems).indexOf("Resource"));
        TestUtil.waitFor(() -> rows().getCount() == 1);
        assertEquals("Textures", ((TextView) row(0).findViewById(R.id.txt_addon_name)).getText().toString());

        row(0).findViewById(R.id.btn_uninstall).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Cancelling keeps the folder and its row.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(resource.exists());
        assertEquals(1, rows().getCount());

        // Confirming deletes the resource folder only, and the list empties under the filter.
        row(0).findViewById(R.id.btn_uninstall).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(resource.exists());
        assertTrue(behavior.exists());
        assertEquals(0, rows().getCount());
    }
}
