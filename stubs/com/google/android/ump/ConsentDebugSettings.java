/*
 * Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. Consent
 * is not required here: no form shows, and ads may be requested once the consent info is updated.
 */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }

    public static class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
    }

    /** Debug settings apply only to listed test devices, and this machine is none. */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
