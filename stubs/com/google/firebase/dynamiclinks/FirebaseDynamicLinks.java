// Stand-in for Firebase Dynamic Links (firebase-dynamic-links) FirebaseDynamicLinks: not served as an artifact.
// The link of an incoming Intent is its data Uri; with none there is no link (null).
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Returned unresolved, unlike the library.
        return Tasks.forResult(intent.getData() != null ? new PendingDynamicLinkData(intent.getData()) : null);
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
