/*
 * Relays the reply request's answer from ApiClient's callback to the activity's uiHandler, where
 * ReviewSendResultRunnable handles it using the sending thread's data.
 */
package brarevo.minecraft.modsforminecraftpe;

class ReviewSendCallback implements ApiClient.ResponseCallback {
    final ReviewSendThread sendThread;

    ReviewSendCallback(final ReviewSendThread sendThread) {
        this.sendThread = sendThread;
    }

    @Override
    public void onResponse(final boolean success, final String msg, final Object response) {
        this.sendThread.reviewActivity.uiHandler.post(new ReviewSendResultRunnable(this, success, response));
    }
}
