/*
 * Holds an add-on's id, title, update value and list of download entries, filled from a loosely
 * typed map and written out as JSON by Gson under the serialized names. parseFields reads the
 * known keys and feeds each download entry through addItemFromMap into addDownloadItem, which
 * drops duplicates. store passes the whole object to AddonUtils.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModInfo {
    /**
     * One downloadable file. url and md5 default to empty strings, so entries missing either key
     * are still compared without a null in the duplicate check.
     */
    public class DownloadItem {
        @SerializedName("url")
        public String url = "";
        @SerializedName("md5")
        public String md5 = "";

        DownloadItem() {

        }
    }

    ModInfo() {

    }

    ModInfo(Map config) {
        parseFields(config);
    }

    /**
     * A null map adds nothing. Only url and md5 are kept, and a length that is present but not
     * numeric throws NumberFormatException.
     */
    public void addItemFromMap(Map map) {
        if (map != null) {
            DownloadItem downloadItem = new DownloadItem();
            if (map.containsKey("title")) {
                String str = String.valueOf(map.get("title"));
            }
            if (map.containsKey("url")) {
                downloadItem.url = String.valueOf(map.get("url"));
            }
            if (map.containsKey("md5")) {
                downloadItem.md5 = String.valueOf(map.get("md5"));
            }
            if (map.containsKey("length")) {
                double length = Double.parseDouble(String.valueOf(map.get("length")));
            }
            addDownloadItem(downloadItem);
        }

    }


    /**
     * Entries match when both url and md5 are equal ignoring case; a match is logged and dropped.
     * Otherwise a new list holding the old entries plus this one replaces the field, so a list
     * returned earlier by getDownloadItems does not see the addition.
     */
    public void addDownloadItem(DownloadItem item) {
        ArrayList<DownloadItem> arrayList = new ArrayList<>();
        if (downloadItems != null) {
            arrayList.addAll(downloadItems);
            for(DownloadItem t : arrayList) {
                if(t.url.equalsIgnoreCase(item.url) && t.md5.equalsIgnoreCase(item.md5)) {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Same item exist..");
                    return;
                }
            }
        }
        arrayList.add(item);
        downloadItems = arrayList;
    }

    public void store(Context context) {
        AddonUtils.addStoredAddon(context, this);
    }

    /**
     * Null until the first entry is added.
     */
    public List<DownloadItem> getDownloadItems() {
        return downloadItems;
    }

    public String getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public double getUpdated() {
        return updated;
    }
    /**
     * Keys other than the five handled are ignored. download_items must hold an ArrayList of maps
     * or the casts throw ClassCastException, and updated must parse as a number.
     */
    public void parseFields(Map config) {
        Set<Map.Entry> entries = config.entrySet();
        for(Map.Entry entry : entries) {
            String key = String.valueOf(entry.getKey());
            Object obj = entry.getValue();
            switch (key) {
                case "title":
                    title = String.valueOf(obj);
                    break;
                case "download_items":
                    ArrayList<Object> arrayList = (ArrayList<Object>) obj;
                    for(Object itemObj : arrayList) {
                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "DOWNLOAD_ITEMS " + String.valueOf(itemObj.getClass()));
                        addItemFromMap((Map) itemObj);
                    }
                    break;
                case "updated":
                    updated = Double.parseDouble(String.valueOf(obj));
                    break;
                case "id":
                    id = String.valueOf(obj);
                    break;
                case "type":
                    String type = String.valueOf(obj);
                    break;
            }
        }
    }

    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    @SerializedName("download_items")
    private List<DownloadItem> downloadItems;

    @SerializedName("id")
    private String id;

    @SerializedName("updated")
    private double updated;

    @SerializedName("title")
    private String title;
}
