/*
 * Handles taps on a row's vote button by turning the tag that getView set into a row position and
 * reading that item from the adapter. If the item has an "id", it shows the progress dialog and
 * starts a LikeRequestThread with the item's like state from before the tap.
 */
package brarevo.minecraft.modsforminecraftpe.request;

import android.view.View;

import java.util.HashMap;

class LikeClickListener implements View.OnClickListener {
    final RequestAddonsActivity.RequestAdapter adapter;

    LikeClickListener(RequestAddonsActivity.RequestAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        HashMap item = adapter.getItem((int)v.getTag());

        String id = null;
        // A missing "liked_by_me" key counts as not liked, so the thread will ask to like.
        final boolean liked = (item.containsKey("liked_by_me") && (Boolean) item.get("liked_by_me"));
        if (item.containsKey("id")) {
            id = String.valueOf(item.get("id"));
        }

        if (id == null) return;

        adapter.activity.showProgress();

        LikeRequestThread t = new LikeRequestThread(this, id, liked, item);
        t.start();
    }
}
