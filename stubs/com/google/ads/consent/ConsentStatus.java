// Stand-in for the Google consent library (com.google.ads.consent) ConsentStatus: not served as an artifact.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
