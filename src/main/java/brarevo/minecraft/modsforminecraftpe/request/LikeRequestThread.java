/*
 * Runs the like call off the main thread and sends the opposite of the state before the tap, so an
 * item that was liked asks to be unliked. The fields stay on the thread so LikeResultTask can read
 * the id, the old state and the item.
 */
package brarevo.minecraft.modsforminecraftpe.request;

import java.util.HashMap;

import brarevo.minecraft.modsforminecraftpe.ApiClient;

class LikeRequestThread extends Thread {
    final LikeClickListener clickListener;
    final String id;
    final boolean liked;
    final HashMap item;

    LikeRequestThread(LikeClickListener clickListener, String id, boolean liked, HashMap item) {
        super();
        this.clickListener = clickListener;
        this.id = id;
        this.liked = liked;
        this.item = item;
    }

    @Override
    public void run() {
        ApiClient.getInstance().likeRequest(id, !liked, new LikeResponseCallback(this));

    }
}
