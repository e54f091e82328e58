/*
 * Mutable bean carrying plaintext and a Base64-encoded key for one encryption; fields start null
 * with the no-argument constructor and are never checked.
 */
package com.amap.mp.sdk.dto;

/**
 * 加密内容请求DTO
 *
 */
public class AmapEncryptRequestDTO {

    /**
     * 明文内容，待加密的原始内容
     */
    private String plainText;

    /**
     * 密钥的Base64编码结果
     */
    private String base64Key;

    public AmapEncryptRequestDTO() {
    }

    /**
     * Keeps both strings unchanged; nothing here decodes the key.
     */
    public AmapEncryptRequestDTO(String plainText, String base64Key) {
        this.plainText = plainText;
        this.base64Key = base64Key;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public String getBase64Key() {
        return base64Key;
    }

    public void setBase64Key(String base64Key) {
        this.base64Key = base64Key;
    }
}
