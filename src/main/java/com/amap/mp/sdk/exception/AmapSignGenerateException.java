/*
 * Checked exception raised when signature generation fails; constructors forward message and cause
 * to Exception, and callers must catch or declare it.
 */
package com.amap.mp.sdk.exception;

/**
 * 签名生成异常
 *
 */
public class AmapSignGenerateException extends Exception {

    public AmapSignGenerateException(String message) {
        super(message);
    }

    public AmapSignGenerateException(String message, Throwable cause) {
        super(message, cause);
    }

    public AmapSignGenerateException(Throwable cause) {
        super(cause);
    }
}
