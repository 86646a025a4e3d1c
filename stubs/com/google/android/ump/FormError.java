// Stand-in for the User Messaging Platform's FormError (not served here): an error code.
package com.google.android.ump;

public final class FormError {
    private final int code;

    public FormError(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
