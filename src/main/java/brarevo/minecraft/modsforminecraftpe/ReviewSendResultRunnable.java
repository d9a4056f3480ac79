/*
 * Handles the answer to a developer reply on the UI thread. It hides progress and shows any server
 * message, and on success it sets pendingSelection to the replied row and reloads, so the list
 * returns to that row.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.widget.Toast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtils;

class ReviewSendResultRunnable implements Runnable {
    final ReviewSendCallback callback;
    final boolean success;
    final Object result;

    ReviewSendResultRunnable(final ReviewSendCallback callback, final boolean success, final Object result) {
        this.callback = callback;
        this.success = success;
        this.result = result;
    }

    @Override
    public void run() {
        this.callback.sendThread.reviewActivity.hideProgress();
        if (this.success) {
            if (this.result instanceof JSONObject) {
                try {
                    final Map map = JsonUtils.toMap((JSONObject)this.result);
                    if (map.containsKey("message")) {
                        Toast.makeText(this.callback.sendThread.reviewActivity.context, String.valueOf(map.get("message")), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // pendingSelection must be set before reloadReviews, because the first loadNextReviews
            // it triggers reads the value to size the page.
            this.callback.sendThread.reviewActivity.pendingSelection = this.callback.sendThread.position;
            this.callback.sendThread.reviewActivity.reloadReviews();
        }
        else if (this.result != null) {
            DialogUtils.showError(this.callback.sendThread.reviewActivity.context, (JSONObject)this.result);
        }
    }
}
