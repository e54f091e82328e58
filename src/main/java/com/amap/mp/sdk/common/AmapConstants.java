package com.amap.mp.sdk.common;

/**
 * 高德小程序平台接口调用常量
 *
 */
public class AmapConstants {

    /**
     * 接口协议版本
     */
    public static final String VERSION = "1.0";

    /**
     * 接口字符编码，固定为UTF-8
     */
    public static final String CHARSET = "UTF-8";

    /**
     * RSA2签名类型
     */
    public static final String SIGN_TYPE_RSA2 = "RSA2";

    /**
     * HMAC-SHA256签名类型
     */
    public static final String SIGN_TYPE_HMAC_SHA256 = "HMAC-SHA256";

    /**
     * 连接超时时间
     */
    public static final int CONNECT_TIMEOUT = 5000;

    /**
     * 读取超时时间
     */
    public static final int READ_TIMEOUT = 10000;

    /**
     * RSA2签名算法
     */
    public static final String DEFAULT_SIGN_ALGORITHM = "SHA256WithRSA";

    /**
     * HMAC-SHA256算法
     */
    public static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

}
