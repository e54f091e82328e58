package com.amap.mp.sdk.dto;

/**
 * RSA2签名验证DTO
 *
 */
public class AmapSignatureDTO {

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
     * 接口协议版本，签名时固定为1.0
     */
    private String version;

    /**
     * 待验证的签名
     */
    private String sign;

    /**
     * 签名类型
     */
    private String signType;

    /**
     * 字符编码，签名时固定为UTF-8
     */
    private String charset;

    /**
     * UTC时间戳
     */
    private String utcTimestamp;

    /**
     * Base64编码的X.509公钥
     */
    private String publicKey;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getUtcTimestamp() {
        return utcTimestamp;
    }

    public void setUtcTimestamp(String utcTimestamp) {
        this.utcTimestamp = utcTimestamp;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
