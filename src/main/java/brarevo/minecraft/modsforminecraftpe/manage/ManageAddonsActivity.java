/*
 * Lists downloaded addon files and installed game packs in two tabs, and lets the user filter them
 * by category, search them by name, open an addon's details and delete them. A reload clears the
 * shared row lists, shows a progress dialog and posts scanAddons. scanAddons rebuilds
 * downloadedAddons from the download folder, or from the PREF_MCPE_ADDONS preferences, and
 * installedAddons from the game's pack folders. finishRefresh then rebuilds the category spinner
 * and pushes the current tab's list into AddonAdapter. Each row is a HashMap with string keys such
 * as "path", "name", "category", "date", "title", "addonid" and "empty", which the sort, the
 * adapter and the delete methods all read.
 */
package brarevo.minecraft.modsforminecraftpe.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.AddonDetailActivity;
import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.DebugLog;
import brarevo.minecraft.modsforminecraftpe.DownloadManager;
import brarevo.minecraft.modsforminecraftpe.ModInfo;
import brarevo.minecraft.modsforminecraftpe.R;
import utils.AnalyticsTracker;

public class ManageAddonsActivity extends Fragment {

    public Context context;
    /**
     * 0 means the downloaded tab and 1 the installed tab. It chooses which list updateList shows,
     * which empty-state text appears, what the row button does, and whether row clicks open
     * details.
     */
    public int selectedTab;
    /**
     * Current spinner choice, reset to "All" by every updateFilter call. addItems re-applies it
     * whenever rows are reloaded.
     */
    public String filterCategory;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressDialog progressDialog;
    public View rootView;
    public ListView addonList;
    public AddonAdapter adapter;
    public View emptyView;
    /**
     * Bound to the main looper, so every UI change posted through it (progress dialog, empty
     * state, finishRefresh) runs on the main thread, whichever thread posts it.
     */
    private Handler mainHandler;
    private SharedPreferences prefs;
    private Button downloadedTab;
    private Button installedTab;
    private EditText searchInput;
    /**
     * Trimmed text of the search box. It is null until the first search and "" after an empty one;
     * the scanners skip filtering in both cases.
     */
    private String searchQuery;
    private Spinner filterSpinner;
    public String[] filterItems;
    /**
     * Distinct file extensions seen by scanAddonFile, compared case-insensitively and kept in
     * order of first appearance. updateFilter turns them into spinner entries after "All".
     */
    private ArrayList<String> categories = new ArrayList<>();
    /**
     * Row maps for the downloaded tab. scanAddons only appends to this list, so callers clear it
     * first. The adapter receives copies of its references through addItems.
     */
    private ArrayList downloadedAddons;
    private ArrayList installedAddons;
    /**
     * Maps a stored addon id to the newest lastModified date among that addon's files. scanAddons
     * uses it to stamp "addon_recent" on the rows and to decide whether stored addon records are
     * removed.
     */
    private HashMap recentDates = new HashMap();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this fragment.
     * loadAddons posts scanAddons here.
     */
    Handler handler = new Handler();

    /**
     * Pull-to-refresh reloads both lists. finishRefresh turns the spinner off once the scan
     * completes.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // The reload is deferred by 500 ms. The spinner is then forced on so that it stays
            // visible until finishRefresh clears it.
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    reloadAddons();
                }
            }, 500);
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // onTabSelected already calls reloadAddons, which only posts the scan. So the
            // updateFilter and updateList below see the cleared lists and show the empty state,
            // and finishRefresh redraws the rows when the scan completes.
            onTabSelected(view);
            updateFilter();
            updateList();
        }
    };

    /**
     * Wires the header buttons, pull-to-refresh, the list, search and the tabs, and starts on the
     * downloaded tab. onCreateView must set context and create mainHandler before calling this,
     * because updateFilter and the adapter use them.
     */
    private void setupViews() {

        rootView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        rootView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadAddons();
            }
        });
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.manage_addons));

        swipeRefresh = rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setEnabled(true);

        addonList = rootView.findViewById(R.id.list_addons);
        adapter = new AddonAdapter(context);
        // A null filter makes getItem and getCount read the unfiltered list until a category is
        // picked.
        adapter.applyFilter(null);
        addonList.setAdapter(adapter);
        addonList.setClickable(true);
        addonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only downloaded rows can open details, and only rows that matched a stored addon
                // carry "addonid". Loose files and installed packs ignore the click.
                if(selectedTab == 0 ) {
                    final HashMap map = adapter.getItem(position);
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Clicked Item.. " + position + " : " + map);

                    if(map.containsKey("addonid")){
                        Intent intent = new Intent(context, AddonDetailActivity.class);
                        intent.putExtra("ADDONID", String.valueOf(map.get("addonid")));
                        context.startActivity(intent);
                        // Gson parses the single-quoted JSON into a map with one entry, "from",
                        // that is sent as the event's properties.
                        AnalyticsTracker.getInstance().buildCustomEvent("Open Detail Addon",
                                new Gson().fromJson("{'from':'manage addon using addonid'}", Map.class));
                    }
                }
            }
        });

        addonList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Pull-to-refresh is enabled only when scrolling stops with the list at its top,
                // meaning the first visible child's top is at or below 0, or there are no
                // children. Any other scroll state, or an exception while reading the children,
                // disables it, so a downward swipe mid-list scrolls instead of refreshing.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Is reached top
                    try {
                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "SCROLL : " + scrollState + " check :: " + addonList.getChildCount() + " :: " + (addonList.getChildCount() == 0 ? "-" : addonList.getChildAt(0).getTop()));
                        if (addonList.getChildCount() == 0 || addonList.getChildAt(0).getTop() >= 0) {
                            swipeRefresh.setEnabled(true);
                        }
                    } catch (Exception e) {
                        swipeRefresh.setEnabled(false);
                        e.printStackTrace();
                    }

                } else
                    swipeRefresh.setEnabled(false);
            }
        });

        emptyView = rootView.findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        searchInput = rootView.findViewById(R.id.etxt_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                // A null event means the keyboard sent an action such as Search. With a real key
                // event only ACTION_DOWN is handled, so an Enter press searches once, not on both
                // down and up. Returning true consumes the action; everything else falls through
                // with false.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || null == event
                            || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Search  : event clicked " + event + " : " + actionId);
                        search();

                        return true;
                    }
                }
                return false;
            }
        });

        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // Both tabs share tabClickListener; onTabSelected tells them apart by comparing the
        // clicked view with these fields.
        downloadedTab = rootView.findViewById(R.id.tab_downloaded);
        installedTab = rootView.findViewById(R.id.tab_installed);

        downloadedTab.setOnClickListener(tabClickListener);
        installedTab.setOnClickListener(tabClickListener);

        // Select the first tab
        downloadedTab.setSelected(true);
        // Starting on tab 0 makes updateFilter build the downloaded-tab categories. With none
        // scanned yet, it falls back to the fixed McWorld/McPack list.
        selectedTab = 0;
        updateFilter();
    }

    /**
     * Builds one row map for a file and adds it to downloadedAddons. A file name with no dot is
     * kept whole as the row's name.
     */
    private void scanAddonFile(File item, String addonId) {
        String name =  item.getName();
        // Example: "castle.mcworld" gives the name "castle".
        String filename = name.lastIndexOf(".") < 0 ? name : name.substring(0, name.lastIndexOf("."));
        String filepath = item.getAbsolutePath();
        // The category is everything after the last dot of the absolute path. For
        // "/x/abc/castle.mcworld" it is "mcworld", which is also the text shown in the row's type
        // label.
        String category = filepath.substring(filepath.lastIndexOf(".")+1);

        final HashMap map = new HashMap();
        map.put("path", item.getAbsolutePath());
        map.put("name", filename);
        map.put("category", category);

        // The category is appended only if no existing entry matches it ignoring case. For
        // example, "McPack" after "mcpack" is not added. The empty-list branch adds it directly.
        if (categories.size() > 0) {
            boolean newCategory = true;
            for (String cat : categories) {
                if (cat.equalsIgnoreCase(category)) {
                    newCategory = false;
                }
            }

            if (newCategory) {
                categories.add(category);
            }
        } else
            categories.add(category);

        // The file's modification time is the row's displayed date and feeds the per-addon newest
        // date below.
        Date date = new Date(item.lastModified());
        map.put("date", date);

        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "ADDONS :: " + map);

        // Files inside a folder are matched against stored ModInfo records by folder name,
        // ignoring case. A match adds "title" and "addonid", which getView uses to print one
        // header per addon. A folder with no matching record leaves the row with neither key.
        if(addonId != null ) {
            List<ModInfo> storedAddon = AddonUtils.getStoredAddons(context);
            if (storedAddon != null) {
                for (ModInfo addon : storedAddon) {
                    if (addon.getId().equalsIgnoreCase(addonId)) {
                        map.put("title", addon.getTitle());
                        map.put("addonid", addon.getId());

                        // recentDates keeps the newest file time per addon. Files modified at 1000
                        // and then 3000 ms leave 3000; a later file at 2000 leaves 3000 unchanged.
                        if (recentDates.containsKey(addon.getId())) {
                            long recentDate = ((Date) recentDates.get(addon.getId())).getTime();
                            recentDates.put(addon.getId(), new Date(Math.max(date.getTime(), recentDate)));
                        } else
                            recentDates.put(addon.getId(), date);
                    }
                }
            }
        } else {
            // Loose files directly in the download folder are flagged "empty". getView draws a
            // spacer before the first of them and dividers between the rest.
            map.put("empty", true);
        }

        // The search is a case-insensitive substring match on the file name without its extension.
        // A null or empty query lets every file through. It runs after recentDates is updated, so
        // a search that hides an addon's files does not make scanAddons drop its stored record.
        if (searchQuery != null && searchQuery.length() > 0) {
            if (!filename.toLowerCase().contains(searchQuery.toLowerCase()))
                return;
        }

        downloadedAddons.add(map);
    }

    private void clearCache() {
    }

    /**
     * Children are deleted depth-first before their parent, because File.delete on a directory
     * only succeeds once it is empty. Individual delete results are not checked.
     */
    private void deleteRecursively(File file) {

        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursively(child);

        file.delete();
    }

    /**
     * The spinner must be rebuilt before updateList, because updateFilter resets filterCategory to
     * "All" and addItems applies that value. The progress dialog and the refresh spinner are then
     * cleared. This runs on the main thread via mainHandler.
     */
    private void finishRefresh() {
        updateFilter();
        updateList();

        hideProgress();

        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The text depends on the tab, so the same view serves both lists. The view is looked up again
     * if the field is null.
     */
    private void showEmptyState(boolean visible) {
        try {
            if (emptyView == null)
                emptyView = rootView.findViewById(R.id.txt_empty);

            ((TextView) emptyView).setText(selectedTab == 0 ? "No downloaded Addons." : "No installed Addons.");
            if (visible)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is posted to mainHandler first. scanAddons is then posted to handler, so
     * it runs later on the looper of the thread that created this fragment, never inside this
     * call.
     */
    private void loadAddons() {
        showProgress();

        handler.post(new Runnable() {

            @Override
            public void run() {

                scanAddons();
            }
        });
    }

    /**
     * Posting through mainHandler keeps the view change on the main thread whichever thread calls
     * this.
     */
    private void updateEmptyState(final boolean visible) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                showEmptyState(visible);
            }
        });
    }

    /**
     * The dialog is created once and reused by later calls and by hideProgress. It cannot be
     * cancelled by the user. A BadTokenException, thrown when the window is no longer valid, is
     * caught so that a reload during teardown does not crash.
     */
    private void showProgress() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills downloadedAddons from the download folder, or from PREF_MCPE_ADDONS when that folder
     * does not exist. It sorts by "addon_recent", fills installedAddons from the game's pack
     * folders and then hands the UI update to the main thread. The caller must clear
     * downloadedAddons, installedAddons and recentDates first, or rows are duplicated.
     */
    public void scanAddons() {
        clearCache();
        // Each subfolder of the download folder is taken to be one addon, named by its id. Files
        // directly in the folder are loose downloads with no id.
        File addonsFolder = new File(DownloadManager.getInstance().getDownloadDir(context, "Download"));
        if (addonsFolder.isDirectory()) {

            for (File item : addonsFolder.listFiles()) {
                if (item != null && item.exists()) {
                    if (item.isDirectory()) {
                        // Every file in the subfolder is scanned with this id, so all of an
                        // addon's files share one "addonid" and one newest date.
                        String addonId = item.getName(); // Folder name as Id
                        for (File file : item.listFiles()) {
                            scanAddonFile(file, addonId);
                        }
                    } else {
                        // it's direct file
                        scanAddonFile(item, null);
                    }
                }
            }

            // recentDates is empty when no file in any subfolder matched a stored ModInfo record,
            // including when there are no subfolders at all.
            if (recentDates.size() > 0) {
                ArrayList tmpDownloadedAddons = new ArrayList();
                tmpDownloadedAddons.addAll(downloadedAddons);

                Iterator<Map.Entry> entries = recentDates.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = entries.next();
                    String addonId = String.valueOf(entry.getKey());
                    Object objDate = entry.getValue();
                    if (objDate instanceof Date) {
                        // Every row whose "addonid" equals the entry's key, ignoring case, gets
                        // "addon_recent" set to that addon's newest date. The copied list holds
                        // the same map objects, so these puts change the rows in downloadedAddons
                        // as well.
                        for (Object obj : tmpDownloadedAddons) {
                            if (obj instanceof HashMap) {
                                final HashMap<String, Object> map = (HashMap<String, Object>) obj;
                                if (map.containsKey("addonid") && String.valueOf(map.get("addonid")).equalsIgnoreCase(addonId)) {
                                    map.put("addon_recent", objDate);
                                }
                            }
                        }
                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Replace.. " + downloadedAddons);
                    }
                }
                // The list is refilled from the copy in the same order, holding the same stamped
                // maps.
                downloadedAddons.clear();
                downloadedAddons.addAll(tmpDownloadedAddons);
            } else {
                // Remove all stored addons..
                AddonUtils.deleteStoredAddons(context);
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Remove all stored addon.. delete check..");
            }
        } else {
            // Must use keys loop
            final Map<String, ?> map = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).getAll();
            for (Object obj : map.keySet()) {
                if (obj instanceof String) {
                    String key = obj.toString();
                    if (map.get(key) instanceof String) {
                        try {
                            String filepath = (String) map.get(key);

                            File item = new File(filepath);
                            if (item.exists()) {
                                // For "/sdcard/x/castle.mcworld", filename is "castle.mcworld",
                                // category "mcworld" and title "castle". A name with no dot makes
                                // substring(0, -1) throw StringIndexOutOfBoundsException, which
                                // the catch below absorbs, so that entry is skipped.
                                String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
                                String category = filename.substring(filename.lastIndexOf(".") + 1);
                                String title = filename.substring(0, filename.lastIndexOf("."));

                                // Must check search query again
                                if(searchQuery != null && searchQuery.length() > 0 ) {
                                    if(!title.toLowerCase().contains(searchQuery.toLowerCase()) ){
                                        continue;
                                    }
                                }

                                final HashMap item_map = new HashMap();
                                item_map.put("path", map.get(key));
                                item_map.put("name", title);
                                item_map.put("category", category);
                                // "key" records the preference key, so that removeDownload can
                                // remove this entry directly instead of searching the values by
                                // path. Rows built here never add to categories.
                                item_map.put("key", key);

                                if (item.exists()) {
                                    Date date = new Date(item.lastModified());
                                    item_map.put("date", date);
                                }
                                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "ADDONS :: " + item_map);
                                downloadedAddons.add(item_map);
                            }
                        } catch (NullPointerException e) {
                        } catch (StringIndexOutOfBoundsException e) {
                        }
                    }
                }
            }
        }
        // Sort by the most recent date of each addon, newest first
        Collections.sort(downloadedAddons, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                HashMap obj1 = (HashMap) o1;
                HashMap obj2 = (HashMap) o2;
                // Rows without "addon_recent" count as time 0, and date2.compareTo(date1) sorts
                // newest first. So addon rows come first, ordered by their newest file, and loose
                // files come last. Example: addon A at 5000 and B at 3000 give A's rows, then B's,
                // then the loose files. Collections.sort is stable, so rows with equal dates keep
                // scan order, which keeps each addon's files adjacent for getView's headers.
                Date date1 = obj1.containsKey("addon_recent") ? (Date) obj1.get("addon_recent") : new Date(0);
                Date date2 = obj2.containsKey("addon_recent") ? (Date) obj2.get("addon_recent") : new Date(0);
                return date2.compareTo(date1);
            }
        });

        // Installed packs: each folder in the game's behavior and resource pack folders is one row.
        for (String type : new String[]{"Behavior", "Resource"}) {
            // Builds "games/com.mojang/behavior_packs" and ".../resource_packs" under external
            // storage. listFiles returns null when a folder is missing or unreadable, and that
            // folder is then skipped.
            File[] packs = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/" + type.toLowerCase() + "_packs").listFiles();
            if (packs == null)
                continue;
            for (File pack : packs) {
                // Only folders count as packs. The search is a case-insensitive substring match on
                // the folder name; an empty query matches every name.
                if (!pack.isDirectory() || (searchQuery != null && !pack.getName().toLowerCase().contains(searchQuery.toLowerCase())))
                    continue;
                HashMap map = new HashMap();
                map.put("path", pack.getAbsolutePath());
                map.put("name", pack.getName());
                map.put("category", type);
                map.put("date", new Date(pack.lastModified()));
                installedAddons.add(map);
            }
        }

        // The UI update is posted to the main thread whichever thread ran the scan.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                finishRefresh();
            }
        });
    }

    /**
     * The dialog is created if it does not exist yet, so that dismiss always has an instance to
     * act on, even when hideProgress runs before any showProgress.
     */
    public void hideProgress() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Same construction as showProgress, so a dialog created here can later be
                    // shown by showProgress.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the three collections that scanAddons appends to, then starts a fresh scan. It also
     * clears the adapter so old rows disappear while loading. The cast requires the host context
     * to be an Activity.
     */
    public void reloadAddons() {
        recentDates.clear();
        downloadedAddons.clear();
        installedAddons.clear();
        // clearItems only empties the unfiltered list. notifyDataSetChanged makes the ListView
        // redraw from the adapter's current state.
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        loadAddons();

        AddonUtils.hideKeyboard((Activity) context);
        searchInput.clearFocus();
    }

    /**
     * Deletes the file behind a downloaded row and forgets it. index is an adapter position, so it
     * refers to the filtered list when a category other than "All" is active.
     */
    public void removeDownload(int index) {
        DebugLog.logWarning(DebugLog.getCallerTag(), "Remove Download Selected.." + index);

        // getItem returns null for a negative index, and this method then returns without doing
        // anything.
        final HashMap map = adapter.getItem(index);
        DebugLog.logWarning(DebugLog.getCallerTag(), "Uninstall Selected.." + map);


        if (map == null || !map.containsKey("path"))
            return;

        String filepath = map.get("path").toString();
        File file = new File(filepath);
        if (file.exists()) {
            // For a row that matched a stored addon, the file is deleted only if it sits in a
            // folder named after that addon id, ignoring case.
            if (map.containsKey("addonid")) {
                String addonId = String.valueOf(map.get("addonid"));
                File parent = file.getParentFile();

                if (parent.isDirectory() && parent.getName().equalsIgnoreCase(addonId)) {
                    if (file.delete()) {
                        Toast.makeText(context, getString(R.string.uninstalled), Toast.LENGTH_SHORT).show();
                        // Check all files are deleted
                        if (addonId != null && parent != null) {
                            DebugLog.logWarning(DebugLog.getCallerTag(),"delete check.. get count.. "+ parent.listFiles().length);
                            // When the addon's folder has no files left, its stored record is
                            // removed as well.
                            if (parent.listFiles().length == 0) {
                                AddonUtils.removeStoredAddon(context, addonId);
                                clearCache();
                            }
                        }
                    }
                }
            }
            // This delete covers loose files and rows whose parent folder check did not match. For
            // a file already deleted above, it does nothing.
            file.delete();
        }

        // Rows from the download folder have no "key", so the preferences are searched for a value
        // equal to the path, ignoring case, and the first match is removed. Rows from the
        // preference fallback carry their key and it is removed directly. commit writes
        // synchronously.
        if (!map.containsKey("key")) {
            final Map<String, ?> mapData = prefs.getAll();
            for (Object obj : mapData.keySet()) {
                if (obj instanceof String) {
                    String key = obj.toString();
                    if (mapData.get(key) instanceof String) {
                        try {
                            if (((String) mapData.get(key)).equalsIgnoreCase(filepath)) {
                                prefs.edit().remove(key).commit();
                                DebugLog.logWarning(DebugLog.getCallerTag(), "Remove.. from sp " + filepath + " :: " + key);
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            prefs.edit().remove(map.get("key").toString()).commit();
        }

        // Only the adapter's copy of the row is removed here; downloadedAddons keeps the map until
        // the next scan.
        adapter.removeItem(index);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads and trims the query that the scanners filter by, then rescans. Filtering happens
     * during the scan, not in the adapter.
     */
    public void search() {
        searchQuery = searchInput.getText().toString().trim();
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Search  : " + searchQuery);

        // An empty query leaves searchQuery as "", which the scanners treat as no filter. A plain
        // reload therefore lists everything.
        if (searchQuery.length() == 0) {
            reloadAddons();
            return;
        }

        recentDates.clear();
        installedAddons.clear();
        downloadedAddons.clear();
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        loadAddons();
        // Dismiss soft keyboard
        AddonUtils.hideKeyboard((Activity) context);
        searchInput.clearFocus();
    }

    /**
     * Replaces the adapter's rows with the current tab's list and re-applies filterCategory inside
     * addItems. The empty state is shown when nothing is visible under the active filter.
     */
    public void updateList() {

        adapter.clearItems();
        // addItems copies the references, so later removals from the adapter do not touch these
        // lists.
        adapter.addItems(selectedTab == 0 ? downloadedAddons : installedAddons);
        adapter.notifyDataSetChanged();
        updateEmptyState(adapter.getCount() == 0);
    }


/**
 * Order matters: context, mainHandler, prefs and both row lists must exist before setupViews and
 * loadAddons. showProgress posts to mainHandler, and the scan appends to the lists.
 */
@Override
public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    rootView = inflater.inflate(R.layout.activity_manage_addons, container, false);
    context = getContext();

    mainHandler = new Handler(Looper.getMainLooper());
    prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

    installedAddons = new ArrayList();
    downloadedAddons = new ArrayList();

    // setupViews sets up the adapter and the downloaded tab; loadAddons then posts the first scan.
    setupViews();
    loadAddons();

    AnalyticsTracker.getInstance().buildCustomEvent("Open Favourite", null);
    return rootView;
    }

    /**
     * A dialog still showing is dismissed before the fragment goes, so its window is not left
     * attached.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Keeps the current tab's rows in allItems and, when a category is picked, the matching rows
     * in filteredItems. A null or "All" filter reads allItems. getItem, getCount and removeItem
     * all choose the list with the same test, so positions agree across them.
     */
    private class AddonAdapter extends BaseAdapter {

        final public Context context;
        private final LayoutInflater inflater;
        private final ArrayList<HashMap> allItems;
        /**
         * Rebuilt only by applyFilter; clearItems and addItems do not touch it directly.
         */
        private ArrayList<HashMap> filteredItems;
        private String filter;

        public AddonAdapter(Context context) {
            super();
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            allItems = new ArrayList<HashMap>();
            filteredItems = new ArrayList<HashMap>();
        }

        /**
         * Appends the rows and immediately rebuilds filteredItems with the fragment's current
         * filterCategory.
         */
        public void addItems(List<HashMap> items) {
            allItems.addAll(items);
            applyFilter(filterCategory);
        }

        /**
         * Only allItems is emptied. filteredItems keeps its rows until the next applyFilter, which
         * addItems triggers.
         */
        public void clearItems() {
            allItems.clear();
        }

        /**
         * Returns the item from all items when no category filter (or "All") is set,
         * otherwise from the filtered items.
         *
         * @param position
         * @return HashMap, or null for a negative position
         */
        @Override
        public HashMap getItem(int position) {
            if (position < 0)
                return null;

            // "all" is compared in lower case, so "All" from the spinner selects the unfiltered
            // list. getView passes position - 1 for the first row and gets null back.
            ArrayList<HashMap> items = (filter == null || filter.toLowerCase()
                    .contentEquals("all")) ? allItems : filteredItems;
            return items.get(position);
        }

        /**
         * Returns the removed map. index must be a position in the list the current filter shows.
         */
        public HashMap removeItem(int position) {
            if (filter == null || filter.toLowerCase().contentEquals("all")) {
                return allItems.remove(position);
            } else {
                HashMap removed = filteredItems.remove(position);
                // ArrayList.remove(Object) uses HashMap.equals, so the first row in allItems with
                // the same entries is removed along with the filtered one.
                allItems.remove(removed);
                return removed;
            }
        }

        /**
         * Keeps rows whose "category" equals the filter ignoring case. For example, "McPack" keeps
         * rows with "mcpack" and "MCPACK". For a null filter the filtered list stays empty, and
         * getItem reads allItems instead.
         */
        public void applyFilter(String filter) {
            filteredItems.clear();
            // The original string is stored for getItem and getCount; only the local copy is
            // lowercased for matching.
            this.filter = filter;
            DebugLog.logWarningMsg(DebugLog.getCallerTag(),"Filter.. "+ filter);
            if (filter != null) {
                filter = filter.toLowerCase();
                for (HashMap item : allItems) {
                    if (item.containsKey("category")) {
                        if (filter.contentEquals(item.get("category").toString().toLowerCase()))
                            filteredItems.add(item);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Uses the same list choice as getItem, so the ListView never asks for a position
            // outside the list that getItem reads.
            ArrayList<?> items = (this.filter == null || this.filter
                    .toLowerCase().contentEquals("all")) ? this.allItems
                    : this.filteredItems;
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills one row from its map. Each child view is hidden when its key is missing. Title and
         * divider visibility depend on the previous row, which relies on scanAddons keeping each
         * addon's files adjacent.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Child views are looked up once per inflated row and kept in a ViewHolder stored as
            // the view's tag. Recycled rows reuse them without searching again.
            if (convertView == null) {
                final ViewHolder holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.item_manage_addons,
                        parent, false);

                holder.putView("txt_type", convertView.findViewById(R.id.txt_addon_type));
                holder.putView("txt_title", convertView.findViewById(R.id.txt_addon_title));
                holder.putView("txt_name", convertView.findViewById(R.id.txt_addon_name));
                holder.putView("txt_downloaded",
                        convertView.findViewById(R.id.txt_addon_downloaded));
                holder.putView("btn_uninstall",
                        convertView.findViewById(R.id.btn_uninstall));
                holder.putView("divider",
                        convertView.findViewById(R.id.divider));
                convertView.setTag(holder);
            }
            HashMap item = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (item.containsKey("category")) {
                holder.findTyped("txt_type", TextView.class).setVisibility(View.VISIBLE);
                holder.findTyped("txt_type", TextView.class).setText(item.get("category").toString());
            } else {
                holder.findTyped("txt_type", TextView.class).setVisibility(View.GONE);
            }

            if (item.containsKey("name")) {
                holder.findTyped("txt_name", TextView.class).setVisibility(View.VISIBLE);
                holder.findTyped("txt_name", TextView.class).setText(item.get("name").toString());
            } else {
                holder.findTyped("txt_name", TextView.class).setVisibility(View.GONE);
            }

            if (item.containsKey("date")) {
                holder.findTyped("txt_downloaded", TextView.class).setVisibility(View.VISIBLE);
                // A SimpleDateFormat with no pattern uses the default locale's short date and time
                // style.
                Date date = (Date) item.get("date");
                holder.findTyped("txt_downloaded", TextView.class).setText(new SimpleDateFormat()
                        .format(date.getTime()));
            } else {
                holder.findView("txt_downloaded").setVisibility(View.GONE);
            }

            // Rows without a title are loose files ("empty") or installed packs and folder files
            // with no stored match. The first loose file after a non-loose row shows a blank title
            // line as a spacer. Later loose rows, and a loose row at position 0 (where getItem(-1)
            // is null), show the divider instead.
            if (!item.containsKey("title")) {
                if (item.containsKey("empty")) {
                    // Show line of empty
                    HashMap prevItem = getItem(position - 1);
                    if (prevItem != null && !prevItem.containsKey("empty")) {
                        holder.findView("txt_title").setVisibility(View.VISIBLE);
                        holder.findTyped("txt_title", TextView.class).setText("");
                        holder.findView("divider").setVisibility(View.GONE);
                    } else {
                        holder.findView("txt_title").setVisibility(View.GONE);
                        holder.findView("divider").setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide title
                    holder.findView("txt_title").setVisibility(View.GONE);
                    holder.findView("divider").setVisibility(View.VISIBLE);
                }
            } else {
                // String.valueOf turns a missing id into "null". Example rows A1, A2 (addon A) and
                // then B1: A1 shows "A", A2 hides its header because the previous id matches, and
                // B1 shows "B".
                String addonId = String.valueOf(item.get("addonid"));
                holder.findTyped("txt_title", TextView.class).setText(String.valueOf(item.get("title")));

                // The header is shown when there is no previous row, the previous row has no
                // "addonid", or its id differs ignoring case. It is hidden only for a repeat of
                // the same addon.
                HashMap prevItem = getItem(position - 1);
                if (prevItem != null && prevItem.containsKey("addonid")) {
                    if (!addonId.equalsIgnoreCase(String.valueOf(prevItem.get("addonid")))) {
                        holder.findTyped("txt_title", TextView.class).setVisibility(View.VISIBLE);
                    } else {
                        holder.findTyped("txt_title", TextView.class).setVisibility(View.GONE);
                    }
                } else {
                    holder.findTyped("txt_title", TextView.class).setVisibility(View.VISIBLE);
                }
                holder.findView("divider").setVisibility(View.GONE);
            }
            // setup buttons
            String buttonTitle = getString(R.string.manage_addons_button_uninstall);
            if (selectedTab == 0) {
                buttonTitle = getString(R.string.manage_addons_button_remove);
            }
            // A focusable button inside a ListView row stops the row from receiving item clicks,
            // so it is made non-focusable to keep setOnItemClickListener working.
            holder.findTyped("btn_uninstall", Button.class).setFocusable(false);
            holder.findTyped("btn_uninstall", Button.class).setFocusableInTouchMode(false);

            holder.findTyped("btn_uninstall", Button.class).setText(buttonTitle);
            // The position is stored on the recycled button on each getView, so the shared
            // clickListener always reads the row it is currently showing.
            holder.findTyped("btn_uninstall", Button.class).setTag(Integer.valueOf(position));
            holder.findTyped("btn_uninstall", Button.class).setOnClickListener(clickListener);

            return convertView;
        }

        /**
         * Shared by every row button. Downloaded rows are removed at once; installed packs are
         * deleted only after the user confirms in a dialog. Both paths receive the adapter
         * position from the tag.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final int position = Integer.valueOf(v.getTag().toString()).intValue();
                final ManageAddonsActivity outerClass = getOuter();
                // The tab is read at click time, so the action follows the tab that is active when
                // the button is pressed.
                if (outerClass.selectedTab == 0) {
                    outerClass.removeDownload(position);
                } else {
                    // Ask before uninstalling
                    try {
                        new MaterialDialog.Builder(AddonAdapter.this.context)
                                .content(R.string.dialog_uninstall_desc)
                                .positiveColorRes(R.color.warm_pink)
                                .positiveText(R.string.dialog_uninstall)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        outerClass.uninstallAddon(position);
                                    }
                                })
                                .negativeColorRes(R.color.slate)
                                .negativeText(R.string.dialog_cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } catch (MaterialDialog.DialogException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        /**
         * Maps string keys to the row's child views, so getView can fetch them by name.
         */
        private class ViewHolder {
            private Hashtable<String, View> views = new Hashtable<String, View>();

            public View findView(String id) {
                return this.views.get(id);
            }

            /**
             * Class.cast throws ClassCastException if the stored view is not of the requested
             * type, and passes a missing (null) view through as null.
             */
            public <T> T findTyped(String id, Class<T> type) {
                return type.cast(findView(id));
            }

            public void putView(String id, View view) {
                this.views.put(id, view);
            }
        }

        /**
         * Gives the click listener access to the fragment's selected tab and delete methods.
         */
        final ManageAddonsActivity getOuter() {
            return ManageAddonsActivity.this;
        }

    }

    /**
     * Rebuilds the spinner for the current tab and selects "All". For tab 0 the entries are the
     * scanned extensions, for example [mcworld, mcpack] becomes "All", "mcworld", "mcpack". When
     * none were collected, such as on the preference fallback, fixed entries are used.
     */
    public void updateFilter() {
        if (selectedTab == 1) {
            // These names match the "category" values that scanAddons writes for installed packs.
            filterItems = new String[]{"All", "Behavior", "Resource"};
        } else {
            if (categories.size() == 0) {
                filterItems = new String[]{"All", "McWorld", "McPack"};
            } else {
                int categoryLength = categories.size() + 1; // + All category
                filterItems = new String[categoryLength];
                filterItems[0] = "All";
                int idx = 1;
                for (String cat : categories) {
                    filterItems[idx] = cat;
                    idx++;
                }
            }
        }

        if (filterSpinner == null)
            filterSpinner = rootView.findViewById(R.id.dd_filter);

        filterSpinner.setAdapter(new ArrayAdapter<String>(context,
                R.layout.item_ddl_text, filterItems));
        // Selecting index 0 and setting filterCategory keeps the field in step with the spinner
        // before any user choice. The adapter's own filter only changes in the listener or on the
        // next addItems.
        filterSpinner.setSelection(0);
        filterCategory = filterItems[0];
        filterSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // A user pick re-filters the rows the adapter already holds, without
                        // rescanning.
                        filterCategory = filterItems[position];
                        adapter.applyFilter(filterCategory);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    /**
     * The parameter shadows the selectedTab field, so the index is written through
     * this.selectedTab. The clicked view is marked selected, the other tab cleared, and a reload
     * started.
     */
    public void onTabSelected(View selectedTab) {
        if (!selectedTab.isSelected()) {
            selectedTab.setSelected(true);
        }

        // View.equals is identity, so this tests whether the clicked view is the downloaded tab
        // button.
        if (selectedTab.equals(downloadedTab)) {
            installedTab.setSelected(false);
            this.selectedTab = 0;
        } else {
            downloadedTab.setSelected(false);
            this.selectedTab = 1;
        }

        reloadAddons();
    }

    /**
     * Deletes the pack or file behind an installed row. index is an adapter position under the
     * current filter.
     */
    public void uninstallAddon(int index) {
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Uninstall Selected.." + index);

        final HashMap map = adapter.getItem(index);
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Uninstall Selected.." + map);


        if (map == null || !map.containsKey("path"))
            return;

        String filepath = map.get("path").toString();
        File file = new File(filepath);
        if (file.exists()) {
            boolean isDeleted = false;

            // A folder counts as deleted once deleteRecursively returns, whatever the individual
            // deletes returned. A plain file counts only when File.delete returns true.
            if (file.isDirectory()) {
                deleteRecursively(file);

                isDeleted = true;
            } else if (file.delete()) {
                isDeleted = true;
            }

            if (isDeleted)
                Toast.makeText(context, getString(R.string.uninstalled),
                        Toast.LENGTH_SHORT).show();
        }

        // The row leaves the adapter even when the path no longer exists on disk.
        adapter.removeItem(index);
        adapter.notifyDataSetChanged();
    }
}
