/*
 * Applies a like result on the main thread. On failure it shows the error carried by the response.
 * On success it flips "liked_by_me" and changes the nested "likes" count map in the same item
 * object, then has the adapter swap the item in by id. The progress dialog is hidden in both
 * cases.
 */
package brarevo.minecraft.modsforminecraftpe.request;

import java.util.HashMap;

import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.DebugLog;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;

class LikeResultTask implements Runnable {
    final LikeResponseCallback callback;
    final boolean success;
    final Object response;

    LikeResultTask(LikeResponseCallback callback, boolean success, Object response) {
        this.callback = callback;
        this.success = success;
        this.response = response;
    }

    @Override
    public void run() {
        if (!success) {
            // A failed call's result is cast to JSONObject for the error dialog.
            JSONObject jsonResponse = (JSONObject) response;
            DialogUtils.showError(callback.thread.clickListener.adapter.context, jsonResponse);
        } else {
            // liked is the state before the tap, so true here means the server has just unliked
            // the item.
            if (callback.thread.liked) {
                // UNLIKE
                callback.thread.item.remove("liked_by_me");
                if (callback.thread.item.containsKey("likes")) {
                    HashMap likeData = (HashMap) callback.thread.item.get("likes");
                    int likeCount = (int) likeData.get("count");
                    // Example: a count of 5 becomes 4. An item without a "likes" map keeps no
                    // count at all.
                    likeCount -= 1;

                    likeData.put("count", likeCount);
                    callback.thread.item.put("likes", likeData);
                }
            } else {
                // LIKE
                callback.thread.item.put("liked_by_me", true);
                HashMap likeData;
                int likeCount;
                // An item with no "likes" map gets a new one with count 1, its first like.
                if (!callback.thread.item.containsKey("likes")) {
                    likeData = new HashMap();
                    likeCount = 1;
                } else {
                    likeData = (HashMap) callback.thread.item.get("likes");
                    likeCount = (int) likeData.get("count");
                    likeCount += 1;
                }

                likeData.put("count", likeCount);
                callback.thread.item.put("likes", likeData);
            }

            // replaceItem matches rows by "id" and calls notifyDataSetChanged, so the row is
            // redrawn with the new count and color.
            callback.thread.clickListener.adapter.replaceItem(callback.thread.item);
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "RESULT :: " + response + " :: " + callback.thread.item);
        }

        // Runs after either branch, so the dialog opened by LikeClickListener always closes once
        // an answer arrives.
        callback.thread.clickListener.adapter.activity.hideProgress();
    }
}
