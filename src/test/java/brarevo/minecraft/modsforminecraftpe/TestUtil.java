/*
 * Keeps the main looper running while a test waits on worker threads, so results they post to the
 * main thread get handled. Also stores a signed-in user session (user id, login provider and a
 * current Facebook token) that activities built afterwards can read.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.content.Context;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.util.Date;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: wait for the app's worker threads while running the main looper, and store the
 * session of a returning, signed-in user.
 */
public class TestUtil {

    /**
     * Checks the condition, runs queued main-looper tasks and sleeps 20 ms between checks, failing
     * after 15 s; the final idle runs work posted just as the condition turned true.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void signIn(Context context, String userId) {
        // commit rather than apply, so the values are written before the caller builds an
        // activity.
        context.getSharedPreferences("NETWORK_PREF", 0).edit().putString("PREF_USERID", userId).commit();
        context.getSharedPreferences("PREF_MCPE_ADDONS", 0).edit().putString("LOGIN_PROVIDER", "facebook").commit();
        // The token expires 24 h from now and carries no permissions.
        AccessToken.setCurrentAccessToken(new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId,
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 86400000L), new Date(), null));
    }
}
