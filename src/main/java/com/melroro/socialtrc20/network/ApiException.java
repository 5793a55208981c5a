/*
 * Checked I/O error that carries a status code and a short error code. The status constructor
 * turns a null or blank code into "api_error", and isUnauthorized accepts either status 401 or the
 * "unauthorized" code.
 */
package com.melroro.socialtrc20.network;

import java.io.IOException;

public final class ApiException extends IOException {
    private final int statusCode;
    private final String errorCode;

    ApiException(int statusCode, String errorCode) {
        super(errorCode == null || errorCode.isBlank() ? "api_error" : errorCode);
        this.statusCode = statusCode;
        this.errorCode = errorCode == null || errorCode.isBlank() ? "api_error" : errorCode;
    }

    ApiException(String errorCode, Throwable cause) {
        super(errorCode, cause);
        // No status exists for a wrapped failure, so 0 is stored and isUnauthorized depends only
        // on the code.
        this.statusCode = 0;
        this.errorCode = errorCode;
    }

    public int statusCode() {
        return statusCode;
    }

    public String errorCode() {
        return errorCode;
    }

    public boolean isUnauthorized() {
        return statusCode == 401 || "unauthorized".equals(errorCode);
    }
}
