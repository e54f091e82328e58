/*
 * Checked exception for signature verification that carries a machine-readable ErrorCode beside
 * the message. Each ErrorCode constant pairs a code string, equal to the constant's own name, with
 * a Chinese description. Constructors without an ErrorCode fall back to UNKNOWN_ERROR, while the
 * two that take one store the argument unchanged.
 */
package com.amap.mp.sdk.exception;

/**
 * 签名验证异常类
 *
 */
public class AmapSignatureException extends Exception {

    /**
     * 异常错误码枚举
     */
    public enum ErrorCode {
        /**
         * 参数对象为null
         */
        NULL_DTO("NULL_DTO", "AmapCheckSignDTO对象为null"),

        /**
         * AppId缺失或为空
         */
        MISSING_APP_ID("MISSING_APP_ID", "AppId缺失或为空"),

        /**
         * Method缺失或为空
         */
        MISSING_METHOD("MISSING_METHOD", "Method缺失或为空"),

        /**
         * BizContent缺失或为空
         */
        MISSING_BIZ_CONTENT("MISSING_BIZ_CONTENT", "BizContent缺失或为空"),

        /**
         * UtcTimestamp缺失或为空
         */
        MISSING_TIMESTAMP("MISSING_TIMESTAMP", "UtcTimestamp缺失或为空"),

        /**
         * Sign缺失或为空
         */
        MISSING_SIGN("MISSING_SIGN", "Sign缺失或为空"),

        /**
         * SignType缺失或为空
         */
        MISSING_SIGN_TYPE("MISSING_SIGN_TYPE", "SignType缺失或为空"),

        /**
         * RSA2签名时AmapPublicKey缺失或为空
         */
        MISSING_PUBLIC_KEY("MISSING_PUBLIC_KEY", "RSA2签名时AmapPublicKey缺失或为空"),

        /**
         * HMAC-SHA256签名时AppSecret缺失或为空
         */
        MISSING_APP_SECRET("MISSING_APP_SECRET", "HMAC-SHA256签名时AppSecret缺失或为空"),

        /**
         * 参数映射为null或空
         */
        EMPTY_PARAM_MAP("EMPTY_PARAM_MAP", "参数映射为null或空"),

        /**
         * 不支持的签名类型
         */
        UNSUPPORTED_SIGN_TYPE("UNSUPPORTED_SIGN_TYPE", "不支持的签名类型"),

        /**
         * RSA公钥格式无效
         */
        INVALID_PUBLIC_KEY_FORMAT("INVALID_PUBLIC_KEY_FORMAT", "RSA公钥格式无效"),

        /**
         * 安全验证失败
         */
        SECURITY_VERIFICATION_FAILED("SECURITY_VERIFICATION_FAILED", "安全验证失败"),

        /**
         * HMAC-SHA256验证失败
         */
        HMAC_VERIFICATION_FAILED("HMAC_VERIFICATION_FAILED", "HMAC-SHA256验证失败"),

        /**
         * 待验签内容为空
         */
        EMPTY_CONTENT("EMPTY_CONTENT", "待验签内容为空"),

        /**
         * 签名为空
         */
        EMPTY_SIGN("EMPTY_SIGN", "签名为空"),

        /**
         * 密钥为空
         */
        EMPTY_KEY("EMPTY_KEY", "密钥为空"),

        /**
         * 未知错误
         */
        UNKNOWN_ERROR("UNKNOWN_ERROR", "未知错误");

        /**
         * Stable identifier string; in every constant it matches name(), e.g. MISSING_SIGN has
         * code "MISSING_SIGN".
         */
        private final String code;
        /**
         * Fixed Chinese text for logs or display, separate from the exception message, which
         * callers supply.
         */
        private final String description;

        ErrorCode(String code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Final and set once per constructor, so the code cannot change after the exception is built.
     */
    private final ErrorCode errorCode;

    /**
     * Message-only form; the code defaults to UNKNOWN_ERROR since none is given.
     */
    public AmapSignatureException(String message) {
        super(message);
        this.errorCode = ErrorCode.UNKNOWN_ERROR;
    }

    public AmapSignatureException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = ErrorCode.UNKNOWN_ERROR;
    }

    public AmapSignatureException(Throwable cause) {
        super(cause);
        this.errorCode = ErrorCode.UNKNOWN_ERROR;
    }

    /**
     * Use when the failure maps to a known case, e.g. new
     * AmapSignatureException(ErrorCode.MISSING_SIGN, msg) lets a handler branch on getErrorCode()
     * instead of parsing the message.
     */
    public AmapSignatureException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AmapSignatureException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Lets handlers branch on the failure kind; getCode() gives the string and getDescription()
     * the default text.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
