package com.amap.mp.sdk.dto;

/**
 * 调用高德API请求DTO
 *
 */
public class AmapRestDTO {

    /**
     * 高德API的URL地址
     */
    private String url;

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
     * 签名类型，HMAC-SHA256或RSA2
     */
    private String signType;

    /**
     * 签名密钥，HMAC-SHA256时为Base64编码的appSecret，RSA2时为Base64编码的PKCS8私钥
     */
    private String secret;

    /**
     * UTC时间戳（毫秒），为空时调用时自动填充
     */
    private String utcTimestamp;

    /**
     * 接入类型，可选
     */
    private String accessType;

    /**
     * 接入方ID，可选
     */
    private String accessId;

    /**
     * 是否需要加密，默认false
     */
    private boolean needEncrypt;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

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

    public String getUtcTimestamp() {
        return utcTimestamp;
    }

    public void setUtcTimestamp(String utcTimestamp) {
        this.utcTimestamp = utcTimestamp;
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

    public boolean getNeedEncrypt() {
        return needEncrypt;
    }

    public void setNeedEncrypt(boolean needEncrypt) {
        this.needEncrypt = needEncrypt;
    }
}
