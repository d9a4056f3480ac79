/*
 * Worker thread that posts a developer reply to a review. run reads the reviewer's userid from the
 * item's user map and calls replyToReview, whose answer goes through ReviewSendCallback.
 */
package brarevo.minecraft.modsforminecraftpe;

import java.util.HashMap;
import java.util.Map;

import utils.DebugLog;

class ReviewSendThread extends Thread {
    final ReviewActivity reviewActivity;
    
    final HashMap item;
    
    final String text;
    
    /**
     * Row index of the review, carried to the result handler so the list can scroll back to it.
     */
    final int position;
    
    ReviewSendThread(final ReviewActivity reviewActivity, final HashMap item, final String text, final int position) {
        super();
        this.reviewActivity = reviewActivity;
        this.item = item;
        this.text = text;
        this.position = position;
    }
    
    @Override
    public void run() {
        DebugLog.warnTagged(DebugLog.getCallerTag(), "Send Info : " + String.valueOf(this.item));
        if (this.item.containsKey("user")) {
            final Map user = (Map)this.item.get("user");
            ApiClient.getInstance().replyToReview(this.reviewActivity.addonId, String.valueOf(user.get("userid")), this.text, new ReviewSendCallback(this));
        }
    }
}
