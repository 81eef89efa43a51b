/*
 * Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. Consent
 * is not required here: no form shows, and ads may be requested once the consent info is updated.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
