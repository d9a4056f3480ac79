/*
 * Receives the like answer on whatever thread ApiClient uses and posts a LikeResultTask to the
 * activity's main-looper handler, so the list and dialog are changed only on the UI thread.
 */
package brarevo.minecraft.modsforminecraftpe.request;

import brarevo.minecraft.modsforminecraftpe.ApiClient;

class LikeResponseCallback implements ApiClient.ResponseCallback {
    final LikeRequestThread thread;

    LikeResponseCallback(LikeRequestThread thread) {
        this.thread = thread;
    }

    @Override
    public void onResponse(boolean success, String msg, Object result) {
        thread.clickListener.adapter.activity.uiHandler.post(new LikeResultTask(this, success, result));
    }
}
