// Stand-in for Google Mobile Ads (play-services-ads) ResponseInfo: not served as an artifact.
package com.google.android.gms.ads;

public interface ResponseInfo {

    String getMediationAdapterClassName();
}
