// Stand-in for the User Messaging Platform's ConsentRequestParameters and its builder (not served here).
// The stand-in needs no app id.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public Builder setAdMobAppId(String appId) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
