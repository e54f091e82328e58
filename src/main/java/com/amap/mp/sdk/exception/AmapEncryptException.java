/*
 * Checked exception for encryption and decryption failures; its constructors only forward message
 * and cause to Exception.
 */
package com.amap.mp.sdk.exception;

/**
 * 加解密异常
 *
 */
public class AmapEncryptException extends Exception {

    public AmapEncryptException(String message) {
        super(message);
    }

    public AmapEncryptException(String message, Throwable cause) {
        super(message, cause);
    }

    public AmapEncryptException(Throwable cause) {
        super(cause);
    }
}
