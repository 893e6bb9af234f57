// Stand-in for Google Play services' ApiException: not the real library. Codes as in the
// library: 4 sign-in required, 7 network error, 8 internal error, 12501 sign-in cancelled.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
