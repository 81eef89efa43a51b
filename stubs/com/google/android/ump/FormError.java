/*
 * Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. Consent
 * is not required here: no form shows, and ads may be requested once the consent info is updated.
 */
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
