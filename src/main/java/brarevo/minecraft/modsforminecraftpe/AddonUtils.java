/*
 * Static helpers that keep a list of ModInfo entries in storedAddons.json under the app's files
 * directory; addStoredAddon, removeStoredAddon and getStoredAddons each read the whole file
 * through readFile, change the list and rewrite it through writeFile. A separate list of up to
 * five recent items lives as JSON in the PREF_MCPE_ADDONS preferences, newest first. Tag
 * definitions are cached in the static tagDefinitions map. loadTagInfo can set that map, or
 * getTagDefinitions loads it from an asset on first use, and addTagView reads it to add tinted tag
 * views to a FlowLayout. The remaining methods format counts, byte sizes, dates and elapsed times,
 * compare dot-separated version strings, take MD5 hashes of strings and files, and derive a device
 * id.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nex3z.flowlayout.FlowLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AssetJsonLoader;
import utils.JsonUtils;

public class AddonUtils {
    /**
     * Millisecond lengths of a 365-day year, a 30-day month, a day, an hour, a minute and a
     * second, in the same order as unitLabels and unitNames.
     */
    public static final List<Long> unitMillis = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1)
    );

    public static final List<String> unitLabels = Arrays.asList("Y", "M", "D", "h", "m", "s");
    public static final List<String> unitNames = Arrays.asList("year", "month", "day", "hour", "min", "sec");
    /**
     * Maps a tag name to a detail map that addTagView reads for display and color. It is null
     * until loadTagInfo or getTagDefinitions fills it, and a later successful loadTagInfo replaces
     * it.
     */
    public static HashMap tagDefinitions = null;

    /**
     * Joins the lines without their line breaks, so a multi-line file comes back as one line.
     * Returns null when the file is missing or unreadable, and callers treat that as no stored
     * data.
     */
    private static String readFile(File file) {
        String ret = null;
        try {
            FileInputStream stream = new FileInputStream(file);
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            stream.close();
            ret = sb.toString();
        } catch (FileNotFoundException ex1) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "File not found: " + ex1.toString());
        } catch (IOException e) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Overwrites the whole file with content. Failures are only logged, so callers cannot tell
     * whether the write happened.
     */
    private static void writeFile(File file, String content) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(content);
            out.close();
        } catch (FileNotFoundException ex1) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "File not found: " + ex1.toString());
        } catch (IOException e) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Can not write file: " + e.toString());
        }
    }

    /**
     * Asks the media scanner to index the path and returns whether the file exists at that moment;
     * the broadcast is sent even when it does not.
     */
    public static boolean scanMediaFile(Context ctx, String path) {
        // Appending "" turns a null path into the literal file name "null" instead of throwing.
        File f = new File(path + "");
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f));
        ctx.sendBroadcast(scanFileIntent);
        return f.exists();
    }

    /**
     * Loads the stored list and drops the first entry whose id matches item's id ignoring case. It
     * then appends item and rewrites the file, so a replaced entry moves to the end. A missing
     * file or one that Gson cannot parse starts from an empty list, and the file then holds only
     * item.
     */
    public static void addStoredAddon(Context context, ModInfo item) {
        if (item == null) {
            return;
        }
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, "storedAddons.json");
        String storedJson = readFile(target);
        Gson gson = new Gson();
        List<ModInfo> storedList = new ArrayList<ModInfo>();
        if (storedJson != null) {
            List<Map> storedItems = null;
            try {
                // A raw List target makes Gson return each JSON object as a Map, which the ModInfo
                // Map constructor turns back into an entry.
                storedItems = gson.fromJson(storedJson, List.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (storedItems != null) {
                for (Map storedItem : storedItems) {
                    ModInfo addon = new ModInfo(storedItem);
                    storedList.add(addon);
                }
            }
        }

        // Replace an already stored addon with the same id
        Iterator<ModInfo> iter = storedList.iterator();
        // The entry is removed through the list rather than the iterator, which works only because
        // the loop breaks right after the removal; continuing the iteration would throw
        // ConcurrentModificationException.
        while (iter.hasNext()) {
            ModInfo addon = iter.next();
            if (addon.getId().equalsIgnoreCase(item.getId())) {
                storedList.remove(addon);
                break;
            }
        }
        storedList.add(item);

        storedJson = gson.toJson(storedList);
        writeFile(target, storedJson);
    }

    /**
     * Rewrites the file without every entry whose id equals id ignoring case, and does nothing
     * when the file does not exist. Unlike addStoredAddon, a JsonSyntaxException from malformed
     * content reaches the caller.
     */
    public static void removeStoredAddon(Context context, String id) {
        if (id == null) {
            return;
        }
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, "storedAddons.json");
        if (!target.exists()) {
            return;
        }

        String storedJson = readFile(target);
        Gson gson = new Gson();
        List<ModInfo> storedList = new ArrayList<>();
        if (storedJson != null) {
            List<Map> storedItems = gson.fromJson(storedJson, List.class);

            if (storedItems != null) {
                for (Map storedItem : storedItems) {
                    ModInfo addon = new ModInfo(storedItem);
                    // equalsIgnoreCase is called on the non-null id, so entries whose own id is
                    // null are kept instead of throwing.
                    if (!id.equalsIgnoreCase(addon.getId())) {
                        storedList.add(addon);
                    }
                }
            }
        }
        storedJson = gson.toJson(storedList);
        writeFile(target, storedJson);
    }

    /**
     * After this call getStoredAddons returns an empty list until addStoredAddon writes the file
     * again.
     */
    public static void deleteStoredAddons(Context context) {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, "storedAddons.json");
        if (target.exists()) {
            target.delete();
        }
    }

    /**
     * Returns a new list in file order, where the oldest insert comes first because addStoredAddon
     * appends. The list is empty when the file is missing or unreadable, and malformed content
     * throws JsonSyntaxException.
     */
    public static List<ModInfo> getStoredAddons(Context context) {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        List<ModInfo> storedList = new ArrayList<ModInfo>();

        File target = new File(dir, "storedAddons.json");
        if (!target.exists()) {
            return storedList;
        }
        String storedJson = readFile(target);
        if (storedJson == null) {
            return storedList;
        }
        Gson gson = new Gson();
        List<Map> storedItems = gson.fromJson(storedJson, List.class);
        if (storedItems == null) {
            return storedList;
        }

        for (Map storedItem : storedItems) {
            ModInfo addon = new ModInfo(storedItem);
            storedList.add(addon);
        }
        return storedList;
    }

    /**
     * Returns null both when RECENT_ITEMS was never written and when it does not parse as a JSON
     * array; otherwise it returns JsonUtils.toList of that array.
     */
    public static List getRecentItems(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        String lastItems = sharedPreferences.getString("RECENT_ITEMS", null);
        if (lastItems == null) {
            return null;
        }

        JSONArray myResponse = null;
        List items = null;

        try {
            myResponse = new JSONArray(lastItems);
            items = JsonUtils.toList(myResponse);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Moves newItem to the front of the recent list. Example: recent ids [a,b,c,d,e] with new item
     * c removes c, leaving four, so nothing is trimmed and the result is [c,a,b,d,e]. With new
     * item f, no id matches, the last entry e is dropped because five remain, and the result is
     * [f,a,b,c,d].
     */
    public static void addRecentItem(Context context, Map newItem) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        List<HashMap> oldRecentItems = getRecentItems(context);


        List<HashMap> newRecentItems = new ArrayList();

        if (oldRecentItems != null) {
            // inx advances for every element, HashMap or not, so it stays itm's index in the
            // copied list.
            int inx = 0;
            newRecentItems.addAll(oldRecentItems);
            for (Object itm : oldRecentItems) {
                if (itm instanceof HashMap) {
                    // Ids are compared as their String.valueOf forms ignoring case, so a numeric
                    // id 5 matches a string "5".
                    String id1 = String.valueOf(newItem.get("id"));
                    String id2 = String.valueOf(((HashMap) itm).get("id"));

                    if (id1.equalsIgnoreCase(id2)) {
                        newRecentItems.remove(inx);
                        break;
                    }
                }
                inx++;
            }
        }
        int maxSize = 5;
        if (newRecentItems.size() >= maxSize) {
            newRecentItems.remove(newRecentItems.size() - 1);
        }


        // newItem must be a HashMap or this cast throws ClassCastException.
        newRecentItems.add(0, (HashMap) newItem);
        for (HashMap itm : newRecentItems) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), itm.get("id") + "] " + itm.get("title"));
        }

        Gson gson = new Gson();
        String recentString = gson.toJson(newRecentItems);


        // Clears the separate RECENT_ITEM key before RECENT_ITEMS is written; each edit commits
        // synchronously on its own.
        sharedPreferences.edit().remove("RECENT_ITEM").commit();
        sharedPreferences.edit().putString("RECENT_ITEMS", recentString).commit();
    }

    /**
     * Replaces tagDefinitions with the map parsed from a JSON object string. Null, empty or
     * unparsable input leaves the current definitions in place, and once the map is set
     * getTagDefinitions no longer reads the asset.
     */
    public static void loadTagInfo(String tagInfoContent) {
        if ((tagInfoContent == null) || (tagInfoContent.length() == 0)) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Tag Info is empty..");
            return;
        }
        try {
            JSONObject json1 = new JSONObject(tagInfoContent);
            Map mapData = JsonUtils.toMap(json1);
            tagDefinitions = new HashMap(mapData);
        } catch (JSONException err) {
            err.printStackTrace();
        }

    }

    public static String formatIntNumber(int source, boolean compacted) {
        return formatNumber(source, compacted);
    }

    /**
     * Matches ignoring case and returns "" for any other value; a null type throws
     * NullPointerException.
     */
    public static String getTypeLabel(String type) {
        if ((type.toLowerCase().contentEquals("mcpack"))) {
            return "McPack";
        } else if ((type.toLowerCase().contentEquals("mcworld"))) {
            return "McWorld";
        } else if ((type.toLowerCase().contentEquals("other"))) {
            return "Other";
        }
        return "";
    }

    /**
     * Unknown statuses fall back to the same "Requesting" label, and a null status throws
     * NullPointerException.
     */
    public static String getStatusLabel(String status) {
        String value = "Requesting";
        if (status.toLowerCase().contentEquals("requesting")) {
            return "Requesting";
        } else if (status.toLowerCase().contentEquals("completed")) {
            return "Completed";
        } else if (status.toLowerCase().contentEquals("inprogress")) {
            return "In Progress";
        } else if (status.toLowerCase().contentEquals("duplicate")) {
            return "Duplicate";
        } else if (status.toLowerCase().contentEquals("onhold")) {
            return "On Hold";
        }

        return value;
    }

    /**
     * Hashes ANDROID_ID with SHA-1 and turns the 20-byte digest into a name-based UUID, so the
     * same device gives the same id on every call. For the shared value below, a new random UUID
     * is returned on each call. Any exception, including a null ANDROID_ID reaching getBytes,
     * gives null.
     */
    public static String getDeviceId() {
        String m_androidId = Settings.Secure.getString(FacebookSdk.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] result = null;
            // Well-known ANDROID_ID value shared by many devices
            final String fakeOne = "9774d56d682e549c";
            if (!fakeOne.equals(m_androidId)) {
                UUID uuid = null;
                result = digest.digest(m_androidId.getBytes("UTF-8"));
                if (result != null) {
                    uuid = UUID.nameUUIDFromBytes(result);

                    try {
                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "ANDROID ID : [" + m_androidId + "] UUID [" + uuid.toString() + "]");
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    if (uuid != null) {
                        return uuid.toString();
                    }
                }

                StringBuilder sb = new StringBuilder();
                for (byte b : result) {
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            } else {
                UUID uuid = UUID.randomUUID();
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "ANDROID ID : RANDOM UUID[" + uuid.toString() + "]");

                return uuid.toString();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * Negative input becomes 0. With compacted set, the largest unit among T, B, M and K with a
     * count of at least one is used. Ten or more units print as a truncated whole number, and one
     * to nine units print with one truncated decimal. Example: 1,234,567 gives 12 tenths of a
     * million and "1.2M", 45,678 gives "45K", and 999 falls through to US grouping. The decimal
     * separator of the compact form follows the default locale, while the fallback always uses US
     * grouping such as "1,234,567".
     */
    public static String formatNumber(long source, boolean compacted) {
        if (source < 0) source = 0;
        if (compacted) {
            long a = 0;
            long trillion = 1000000000000L;
            a = source / trillion;
            if (a > 9) {
                return String.format("%dT", a);
            } else if (a > 0) {
                // t counts tenths of the unit and is at most 99 here because a is between 1 and 9,
                // so the int cast cannot overflow.
                int t = (int) (source / (trillion / 10));
                float value = (float) (t * (trillion / 10));
                return String.format("%.1fT", value / (float) trillion);
            }

            long billion = 1000000000L;
            a = source / billion;
            if (a > 9) {
                return String.format("%dB", a);
            } else if (a > 0) {
                int t = (int) (source / (billion / 10));
                float value = (float) (t * (billion / 10));
                return String.format("%.1fB", value / (float) billion);
            }

            long million = 1000000L;
            a = source / million;
            if (a > 9) {
                return String.format("%dM", a);
            } else if (a > 0) {
                int t = (int) (source / (million / 10));
                float value = (float) (t * (million / 10));
                return String.format("%.1fM", value / (float) million);
            }

            long kilo = 1000L;
            a = source / kilo;
            if (a > 9) {
                return String.format("%dK", a);
            } else if (a > 0) {
                int t = (int) (source / (kilo / 10));
                float value = (float) (t * (kilo / 10));
                return String.format("%.1fK", value / (float) kilo);
            }
        }

        return NumberFormat.getNumberInstance(Locale.US).format(source);
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker in the default locale and time zone, and returns
     * "xx" on any formatting exception.
     */
    public static String formatDateShort(long timestamp) {
        try {
            return new SimpleDateFormat("MM/dd/yy hh:mm aa").format(new Date(timestamp));
        } catch (Exception err) {
            return "xx";
        }
    }

    /**
     * The suffix follows the last digits of the day. Days 1, 21 and 31 get "st", while 11, 12 and
     * 13 are caught by the teen checks and get "th"; for example, March 22 becomes "March 22nd".
     */
    public static String formatDateWithOrdinal(long timestamp) {
        try {
            String dateName = new SimpleDateFormat("MMMM d").format(new Date(timestamp));
            if (dateName.endsWith("1") && !dateName.endsWith("11")) {
                return dateName + "st";
            } else if (dateName.endsWith("2") && !dateName.endsWith("12")) {
                return dateName + "nd";
            } else if (dateName.endsWith("3") && !dateName.endsWith("13")) {
                return dateName + "rd";
            } else {
                return dateName + "th";
            }
        } catch (Exception err) {
            return "xx";
        }
    }

    /**
     * Elapsed times under maxDay days (maxDay 7 means under 604,800,000 ms) go through
     * formatTimeAgo. Older timestamps show only the device's time-of-day format, without a date.
     */
    public static String formatRelativeTime(Context context, long timestamp, long maxDay) {


        java.util.Date date = new java.util.Date(timestamp);
        if ((System.currentTimeMillis() - timestamp) < (86400L * maxDay * 1000L)) {
            String value = formatTimeAgo(System.currentTimeMillis() - timestamp);
            return value;
        } else {
            return DateFormat.getTimeFormat(context).format(date);
        }
    }

    /**
     * Shows the date when the timestamp is more than 24 hours old or on a smaller day-of-month
     * than today. Otherwise it shows the elapsed time when under an hour, or the clock time.
     * Example: 30 minutes ago today gives "30 minutes ago", and 5 hours ago today gives the time
     * of day.
     */
    public static String formatTimestamp(Context context, long timestamp) {
        java.util.Date date = new java.util.Date(timestamp);


        if (isEarlierDayOfMonth(timestamp) || (System.currentTimeMillis() - timestamp) > 86400000L) {
            return DateFormat.getDateFormat(context).format(date);

        } else {
            if ((System.currentTimeMillis() - timestamp) < 3600000L) {
                String value = formatTimeAgo(System.currentTimeMillis() - timestamp);
                return value;
            } else {
                return DateFormat.getTimeFormat(context).format(date);
            }
        }
    }


    /**
     * Takes an elapsed duration in milliseconds, not a point in time. Spans of 365 days or more
     * print whole years. Spans up to 30 days print their nonzero day, hour and minute parts, and
     * seconds are dropped. Spans of 31 to 364 days print whole 30-day months. Example: 90,061,000
     * ms is 1 day, 1 hour and 1 minute, giving "1 day 1 hour 1 minute ago".
     */
    public static String formatTimeAgo(long timestamp) {
        long remain = timestamp;
        StringBuilder res = new StringBuilder();


        long days = TimeUnit.MILLISECONDS.toDays(remain);

        long year = days / 365L;
        if (year > 0) {
            res.append(year);
            res.append(" year");
            if (year > 1) {
                res.append("s");
            }
            res.append(" ").append("ago");
        } else {
            year = 365L;
            days = days % year;

            if (days <= 30L) {
                if (days > 0) {
                    res.append(days);
                    res.append(" day");
                    if (days > 1) {
                        res.append("s");
                    }
                    res.append(" ");
                }

                // Hours are taken modulo 24 and minutes modulo 60, so each part shows only what
                // the larger parts leave over.
                long hours = TimeUnit.MILLISECONDS.toHours(remain) % 24;
                if (hours > 0) {
                    res.append(hours);
                    res.append(" hour");
                    if (hours > 1) {
                        res.append("s");
                    }
                    res.append(" ");
                }

                long minutes = TimeUnit.MILLISECONDS.toMinutes(remain) % 60;
                if (minutes > 0) {
                    res.append(minutes);
                    res.append(" minute");
                    if (minutes > 1) {
                        res.append("s");
                    }
                }

                res.append(" ").append("ago");
            } else {
                // Months are truncated 30-day blocks, so 59 days still prints "1 month ago".
                long month = days / 30L;
                long mod = days % 30L;
                res.append(month);
                res.append(" month");
                if (month > 1) {
                    res.append("s");
                }
                res.append(" ").append("ago");
            }
        }
        return res.toString();
    }

    /**
     * Compares only the day-of-month numbers of now and of timestamp, ignoring month and year; a
     * timestamp on the 31st checked on the 1st gives false.
     */
    public static boolean isEarlierDayOfMonth(long timestamp) {
        Calendar currentCal = Calendar.getInstance();
        int today = currentCal.get(Calendar.DAY_OF_MONTH);

        currentCal.setTimeInMillis(timestamp);

        int earlier = currentCal.get(Calendar.DAY_OF_MONTH);

        return earlier < today;
    }

    /**
     * Returns the versionName of the installed package named in the call, or null when that
     * package is not installed.
     */
    public static String getMinecraftVersion(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.mojang.minecraftpe", 0);

            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "MCVERSION Installed " + pi.versionName);
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "MCVERSION Installed " + pi.versionCode);

            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "MCVERSION Installed Exception.. ");
            return null;
        }
    }


    /**
     * Compares dot-separated parts as integers from left to right, and the larger value at the
     * first differing part wins. For example, 1.2.10 beats 1.2.9, which a text comparison would
     * reverse. Null or empty input gives null, and a non-numeric part throws
     * NumberFormatException.
     */
    public static String maxVersion(String ver1, String ver2) {
        if ((ver1 == null) || (ver1.length() == 0) || (ver2 == null) || (ver2.length() == 0)) {
            return null;
        }
        String[] val1 = ver1.split("\\.");
        String[] val2 = ver2.split("\\.");

        int max = Math.max(val1.length, val2.length);
        // The loop ends once ver1 runs out of parts. A ver2 that extends ver1, such as 1.2.3
        // against 1.2, is therefore returned, and so is ver2 when both are equal.
        for (int i = 0; ((i < max) && (i <= val1.length - 1)); i++) {
            if (i > val2.length - 1) {
                //ver1 larger than ver2
                return ver1;
            }

            int v1 = Integer.parseInt(val1[i]);
            int v2 = Integer.parseInt(val2[i]);
            if (v1 < v2) {
                return ver2;
            } else if (v1 > v2) {
                return ver1;
            }

            // equals, get next val
        }

        //final ver2 larger than or equal to ver1
        return ver2;
    }

    /**
     * Works like maxVersion but returns the smaller string. A string that is a prefix of the other
     * counts as smaller, so minVersion("1.2", "1.2.0") returns "1.2", and fully equal strings
     * return ver2.
     */
    public static String minVersion(String ver1, String ver2) {
        if ((ver1 == null) || (ver1.length() == 0) || (ver2 == null) || (ver2.length() == 0)) {
            return null;
        }
        String[] val1 = ver1.split("\\.");
        String[] val2 = ver2.split("\\.");

        int max = Math.max(val1.length, val2.length);
        for (int i = 0; (i < max); i++) {
            if (i > val1.length - 1) {
                //ver1 has fewer parts, so it is smaller
                return ver1;
            }
            if (i > val2.length - 1) {
                //ver1 larger than ver2
                return ver2;
            }

            int v1 = Integer.parseInt(val1[i]);
            int v2 = Integer.parseInt(val2[i]);
            if (v1 < v2) {
                return ver1;
            } else if (v1 > v2) {
                return ver2;
            }

            // equals, get next val
        }


        //versions are equal
        return ver2;
    }

    /**
     * Returns the min and max over the String elements and skips any other elements. Example:
     * ["1.16", "1.14.2", "1.17"] gives min 1.14.2 and max 1.17. An empty list gives null, a single
     * String gives it as both bounds, and a list with no Strings gives an empty map.
     */
    public static Map getVersionRange(List versions) {
        Map info = new HashMap();
        if (versions.size() == 0) {
            return null;
        } else if ((versions.size() < 2) && (versions.get(0) instanceof String)) {
            info.put("min", String.valueOf(versions.get(0)));
            info.put("max", String.valueOf(versions.get(0)));

            return info;
        }


        String min = null;
        String max = null;

        Iterator iter = versions.iterator();
        while (true) {
            if (!(iter.hasNext())) {
                break;
            }
            Object obj = iter.next();

            if (obj instanceof String) {
                String value = String.valueOf(obj);
                // The first String seeds both bounds, so minVersion and maxVersion never receive a
                // null bound, which would make them return null.
                if (min == null) {
                    if (max == null) {
                        min = value;
                        max = value;
                    }
                    min = value;

                }

                min = AddonUtils.minVersion(value, min);
                max = AddonUtils.maxVersion(value, max);
            }
        }


        if (min != null) {
            info.put("min", min);
        }
        if (max != null) {
            info.put("max", max);
        }

        return info;
    }

    /**
     * Does nothing without an activity or a focused view, because the window token comes from the
     * focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if ((activity != null) && (activity.getCurrentFocus() != null)) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * exp is the floor of log base unit of bytes and selects the prefix letter. si uses powers of
     * 1000 with a lowercase k, and otherwise powers of 1024 with the "i" forms. Example: 1536
     * gives "1.5 KiB", or "1.5 kB" with si. Values below one unit print as plain bytes, such as
     * "999 B".
     */
    public static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns true only when newVersion is numerically greater. Each new part is compared with the
     * matching current part, or with 0 where currentVersion has fewer parts, and the first
     * difference decides. Example: 1.16.1 against 1.16 compares 1 with 0 and returns true, while
     * 1.16 against 1.16.1 ties and returns false. Null or empty input gives false.
     */
    public static boolean isVersionNewer(final String newVersion, String currentVersion) {
        if ((newVersion == null) || (newVersion.length() == 0) || (currentVersion == null)
                || (currentVersion.length() == 0)) {
            return false;
        }
        String[] currentParts = currentVersion.split("\\.");
        String[] newParts = newVersion.split("\\.");

        int index = 0;
        for (String partNew : newParts) {
            int newPart = Integer.parseInt(partNew);
            int currentPart = 0;
            if ((currentParts.length - 1 >= index)) {
                currentPart = Integer.parseInt(currentParts[index]);
            }
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "MCVERSION Version check this " + newPart + " : " + currentPart);

            if (newPart > currentPart) {
                return true;
            } else if (newPart < currentPart) {
                return false;
            }

            index++;
        }

        // New version has extra parts and its last part is not zero
        if ((currentParts.length < newParts.length)
                && (Integer.parseInt(newParts[newParts.length - 1]) != 0)) {
            return true;
        }

        return false;
    }

    /**
     * Adds one tag view to layout only when info's tag exists in the definitions. The display text
     * and color come from the tag's definition, and the same keys in info override them. Info
     * without a tag, or with an unknown tag, adds nothing.
     */
    public static void addTagView(Context context, Map info, FlowLayout layout) {
        if (info == null) {
            DebugLog.logWarning(DebugLog.getCallerTag(), "Info is null");
            return;
        }


        String tag = null;
        String display = null;
        String color = null;
        if (info.containsKey("tag")) {
            tag = String.valueOf(info.get("tag"));
            if ((tag == null) || (tag.length() == 0)) {
                DebugLog.logWarning(DebugLog.getCallerTag(), "tag is null");
                return;
            }

            Map tagDefinitions = getTagDefinitions();
            if (tagDefinitions.containsKey(tag)) {
                Map tagDetail = (Map) tagDefinitions.get(tag);
                display = String.valueOf(tagDetail.get("display"));
                color = String.valueOf(tagDetail.get("color"));

                if (info.containsKey("display")) {
                    display = String.valueOf(info.get("display"));
                }
                if (info.containsKey("color")) {
                    color = String.valueOf(info.get("color"));
                }


                if ((display == null) || (color == null)) {
                    DebugLog.logWarning(DebugLog.getCallerTag(), "display or color is null " + display + " : " + color);
                }

                // A color of six characters or fewer gets a leading '#', so "ff8800" becomes
                // "#ff8800". Color.parseColor throws IllegalArgumentException on anything it
                // cannot parse.
                if (color.length() <= 6) {
                    color = "#" + color;
                }


                // Because the parent is null, the root layout_ attributes of the inflated item are
                // not applied, and layout.addView supplies default layout params.
                View typeView = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
                TextView txtType = typeView.findViewById(R.id.txt_type);


                // SRC_ATOP paints the color only where the background drawable is opaque, so the
                // background keeps its shape.
                txtType.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(color),
                        PorterDuff.Mode.SRC_ATOP));


                txtType.setText(display);


                layout.addView(typeView);
                return;
            }
        }

        // No tag or unknown tag: nothing to show
        DebugLog.logWarning(DebugLog.getCallerTag(), "display or color is null " + display + " : " + color);
    }

    /**
     * Returns the cached map, or on first use loads tags/tags-defs.json from the assets. If
     * parsing fails the field stays null and null is returned, so the next call tries again.
     */
    public static Map getTagDefinitions() {
        Context context = MyApplication.getAppContext();
        if (tagDefinitions != null) {
            return tagDefinitions;
        }
        try {
            JSONObject json = AssetJsonLoader.readJsonAsset(context, "tags/tags-defs.json");
            tagDefinitions = new HashMap(JsonUtils.toMap(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tagDefinitions;
    }

    /**
     * Returns the MD5 of message as 32 lowercase hex characters, hashing its bytes in the platform
     * default charset, which is UTF-8 on Android. Masking with 0xFF gives values from 0 to 255, so
     * each byte prints as exactly two digits.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (byte b : digest) {
                hexString.append(String.format("%02x", b & 0xFF));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Feeds the file to MD5 in 1 KB chunks and returns uppercase hex, unlike the lowercase output
     * of md5Hex, so the two must be compared ignoring case. Returns "" when the file cannot be
     * opened or read.
     */
    public static String md5OfFile(String fullPath){
        BufferedInputStream bis = null;
        try {
            byte[] buffer = new byte[1024];
            MessageDigest md = null;

            md = MessageDigest.getInstance("MD5");
            bis = new BufferedInputStream(new FileInputStream(fullPath));

            for(int n = 0; (n = bis.read(buffer)) > 0;){
                md.update(buffer, 0, n);
            }
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (FileNotFoundException err1) {
            err1.printStackTrace();
        }catch (IOException err) {
            err.printStackTrace();
        } finally {
            try {
                if (bis != null)
                    bis.close();
            } catch (IOException ignored) {
            }
        }

        return "";
    }
}
