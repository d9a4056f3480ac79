// Stand-in for Firebase Dynamic Links (firebase-dynamic-links) DynamicLink and its builders: not served as an artifact.
// A short link is the domain prefix + "/" + a new random id; its preview link adds "?d=1".
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class DynamicLink {

    public static class Builder {

        private String domainUriPrefix;

        Builder() {
        }

        /**
         * The deep link is ignored, unlike Firebase, where a short link opens it.
         */
        public Builder setLink(Uri link) {
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * Ignored, as are the iOS, social and navigation parameters below, which Firebase adds to
         * the link.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            return this;
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters parameters) {
            return this;
        }

        public Task<com.google.firebase.dynamiclinks.ShortDynamicLink> buildShortDynamicLink(ShortDynamicLink.Suffix suffix) {
            // Made locally from a random id, without the Firebase service that creates real short
            // links; with no prefix set, it starts with "null/".
            String shortLink = domainUriPrefix + "/" + UUID.randomUUID().toString().replace("-", "").substring(0, 17);
            return Tasks.forResult(new com.google.firebase.dynamiclinks.ShortDynamicLink(Uri.parse(shortLink), Uri.parse(shortLink + "?d=1")));
        }
    }

    public static class ShortDynamicLink {

        public enum Suffix { UNGUESSABLE }
    }

    public static class AndroidParameters {

        public static class Builder {

            public Builder(String packageName) {
            }

            public Builder setMinimumVersion(int minimumVersion) {
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static class IosParameters {

        public static class Builder {

            public Builder(String bundleId) {
            }

            public Builder setMinimumVersion(String minimumVersion) {
                return this;
            }

            public Builder setAppStoreId(String appStoreId) {
                return this;
            }

            public Builder setIpadBundleId(String ipadBundleId) {
                return this;
            }

            public IosParameters build() {
                return new IosParameters();
            }
        }
    }

    public static class SocialMetaTagParameters {

        public static class Builder {

            public Builder setTitle(String title) {
                return this;
            }

            public Builder setDescription(String description) {
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters();
            }
        }
    }

    public static class NavigationInfoParameters {

        public static class Builder {

            public Builder setForcedRedirectEnabled(boolean forcedRedirectEnabled) {
                return this;
            }

            public NavigationInfoParameters build() {
                return new NavigationInfoParameters();
            }
        }
    }
}
