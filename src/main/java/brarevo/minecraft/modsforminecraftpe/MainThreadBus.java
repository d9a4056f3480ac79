package brarevo.minecraft.modsforminecraftpe;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Shared otto bus that can post events on the main thread from code running on other threads.
 */
public class MainThreadBus extends Bus {

    private static MainThreadBus instance;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MainThreadBus getInstance() {
        if (instance == null)
            return instance = new MainThreadBus();
        return instance;
    }

    /**
     * Posts the event to the shared otto bus on the main thread.
     *
     * @param event
     *      Event to post.
     */
    public void postToMainThread(final Object event) {
        // Posting always goes through the main looper, even when called from the main thread, so
        // delivery waits until the current work finishes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().post(event);
            }
        });
    }
}
