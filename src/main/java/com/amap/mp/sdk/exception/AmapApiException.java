/*
 * Checked exception for API call failures, so callers must catch or declare it; constructors only
 * forward message and cause.
 */
package com.amap.mp.sdk.exception;

/**
 * API接口调用异常
 *
 */
public class AmapApiException extends Exception {

    public AmapApiException(String message) {
        super(message);
    }

    public AmapApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public AmapApiException(Throwable cause) {
        super(cause);
    }
}
