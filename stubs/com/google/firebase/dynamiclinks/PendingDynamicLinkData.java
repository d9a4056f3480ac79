// Stand-in for Firebase Dynamic Links (firebase-dynamic-links) PendingDynamicLinkData: not served as an artifact.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
