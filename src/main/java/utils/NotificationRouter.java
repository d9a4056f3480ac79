/*
 * Handles Firebase Dynamic Links used for sharing. handleDynamicLink reads an incoming link from
 * an intent and hands its host_userid query value to EventManager. createShareLink builds a short
 * link that carries a user id in that same parameter. Both work through asynchronous Play services
 * tasks, so results arrive only in their listeners.
 */
package utils;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import brarevo.minecraft.modsforminecraftpe.event.EventManager;

public class NotificationRouter {


    /**
     * Lazily created shared instance, built and returned under the class lock.
     */
    private static NotificationRouter instance;
    public static NotificationRouter getInstance() {
        synchronized (NotificationRouter.class) {
            synchronized (NotificationRouter.class) {
                if (instance == null) {
                    instance = new NotificationRouter();
                }
                return instance;
            }
        }

    }


    /**
     * Asynchronous: the intent goes to FirebaseDynamicLinks and the listeners run later. A null
     * PendingDynamicLinkData means the intent carried no dynamic link, so nothing is stored.
     */
    public void handleDynamicLink(Intent intent) {
        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            DebugLog.warnFormatted(DebugLog.getCallerTag(), "DYNAMIC LINK CHECK : " + pendingDynamicLinkData);

                            if (pendingDynamicLinkData != null) {
                                DebugLog.warnFormatted(DebugLog.getCallerTag(), "DYNAMIC LINK CHECK URL : " + pendingDynamicLinkData.getLink());

                                if (pendingDynamicLinkData.getLink() != null) {
                                    try {
                                        // Parses the whole link and returns the host_userid value,
                                        // or null when the parameter is missing. Even a null value
                                        // is passed on to setHostUserId.
                                        final UrlQuerySanitizer querySanitizer = new UrlQuerySanitizer(pendingDynamicLinkData.getLink().toString());
                                        String hostUserId = querySanitizer.getValue("host_userid");
                                        DebugLog.warnFormatted(DebugLog.getCallerTag(), "DYNAMIC LINK QUERY :: " + hostUserId);

                                        EventManager.getInstance().setHostUserId(hostUserId);
                                    } catch (Exception e) {
                                        // Parsing or storing errors are printed and dropped, so
                                        // one bad link does not stop the success listener.
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed lookup is only logged, and EventManager is left unchanged.
                    DebugLog.warnFormatted(DebugLog.getCallerTag(), "DYNAMIC LINK CHECK FAILED : " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the lookup are printed, so they never reach the
            // caller.
            e.printStackTrace();
        }
    }


    /**
     * userId is concatenated into the host_userid query as given, without URL encoding. Firebase
     * then builds a short link with an unguessable suffix, Android minimum version code 64 and
     * forced redirect, which skips the preview page. completeListener receives the task holding
     * either the short link or the failure.
     */
    public void createShareLink(String userId, OnCompleteListener completeListener) {

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://app.example/addons/download?host_userid=" + userId))
                .setDomainUriPrefix("https://invite.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.example.addonsapp")
                                .setMinimumVersion(64)
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.example.addonsapp")
                                .setMinimumVersion("1.12.3")
                                .setAppStoreId("0000000000")
                                .setIpadBundleId("com.example.addonsapp")
                                .build())

                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("Addons for Minecraft")
                                .setDescription("Add-Ons, Maps, and Minigames")
                                .setImageUrl(Uri.parse("https://app.example/addons/images/share.jpg"))
                                .build())
                .setNavigationInfoParameters(
                        new DynamicLink.NavigationInfoParameters.Builder()
                                .setForcedRedirectEnabled(true).build())
                .buildShortDynamicLink(DynamicLink.ShortDynamicLink.Suffix.UNGUESSABLE)
                .addOnCompleteListener(completeListener);

    }
}
