/*
 * Mutable bean carrying the ciphertext and the Base64-encoded key for one decryption; nothing
 * validates them, so both stay null after the no-argument constructor.
 */
package com.amap.mp.sdk.dto;

/**
 * 解密内容请求DTO
 *
 */
public class AmapDecryptRequestDTO {

    /**
     * 密文内容，待解密的密文
     */
    private String encryptedContent;

    /**
     * 密钥的Base64编码结果
     */
    private String base64Key;

    public AmapDecryptRequestDTO() {
    }

    /**
     * Stores both values as given; the key stays Base64 text and is not decoded here.
     */
    public AmapDecryptRequestDTO(String encryptedContent, String base64Key) {
        this.encryptedContent = encryptedContent;
        this.base64Key = base64Key;
    }

    public String getEncryptedContent() {
        return encryptedContent;
    }

    public void setEncryptedContent(String encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    public String getBase64Key() {
        return base64Key;
    }

    public void setBase64Key(String base64Key) {
        this.base64Key = base64Key;
    }
}
