package com.amap.mp.sdk.dto;

/**
 * 验证签名请求DTO
 *
 */
public class AmapCheckSignDTO {

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 接口名称
     */
    private String method;

    /**
     * 业务请求参数，JSON格式字符串
     */
    private String bizContent;

    /**
     * UTC时间戳
     */
    private String utcTimestamp;

    /**
     * 待验证的签名
     */
    private String sign;

    /**
     * 签名类型，HMAC-SHA256或RSA2
     */
    private String signType;

    /**
     * Base64编码的appSecret，HMAC-SHA256验签时必填
     */
    private String appSecret;

    /**
     * Base64编码的X.509高德公钥，RSA2验签时必填
     */
    private String amapPublicKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getBizContent() {
        return bizContent;
    }

    public void setBizContent(String bizContent) {
        this.bizContent = bizContent;
    }

    public String getUtcTimestamp() {
        return utcTimestamp;
    }

    public void setUtcTimestamp(String utcTimestamp) {
        this.utcTimestamp = utcTimestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAmapPublicKey() {
        return amapPublicKey;
    }

    public void setAmapPublicKey(String amapPublicKey) {
        this.amapPublicKey = amapPublicKey;
    }
}
