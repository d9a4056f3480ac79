// Stand-in for Firebase Remote Config (firebase-config) FirebaseRemoteConfigValue: not served as an artifact.
// A missing or unparsable value gives the library's plain default ("", 0, false).
package com.google.firebase.remoteconfig;

import java.util.Arrays;

public class FirebaseRemoteConfigValue {

    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }

    public double asDouble() {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public long asLong() {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean asBoolean() {
        return Arrays.asList("true", "1", "yes", "on").contains(value.trim().toLowerCase());
    }
}
