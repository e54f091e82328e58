package com.amap.mp.sdk.dto;

/**
 * 生成签名请求DTO
 *
 */
public class AmapGenerateSignDTO {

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
     * UTC时间戳（毫秒），为空时生成签名时自动填充
     */
    private String utcTimestamp;

    /**
     * 签名类型，HMAC-SHA256或RSA2
     */
    private String signType;

    /**
     * 签名密钥，HMAC-SHA256时为Base64编码的appSecret，RSA2时为Base64编码的PKCS8私钥
     */
    private String secret;

    /**
     * 接入类型，可选，非null时参与签名
     */
    private String accessType;

    /**
     * 接入方ID，可选，非null时参与签名
     */
    private String accessId;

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

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }
}
