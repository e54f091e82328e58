/*
 * Runs an HMAC-SHA256 check: it fills an AmapCheckSignDTO with app id, method, business content,
 * timestamp, received signature, sign type and app secret, calls CheckSignUtil.checkSign and
 * prints the boolean. On AmapSignatureException it prints message, error code, description and
 * stack trace.
 */
package com.amap.mp.sdk.util;

import com.amap.mp.sdk.common.AmapConstants;
import com.amap.mp.sdk.dto.AmapCheckSignDTO;
import com.amap.mp.sdk.exception.AmapSignatureException;

/**
 * HMAC-SHA256签名验证示例
 *
 */
public class AmapSignCheckHMACExample {

    public static void main(String[] args) {
        try {
            // 创建验证签名DTO
            AmapCheckSignDTO checkSignDTO = new AmapCheckSignDTO();
            checkSignDTO.setAppId("your_app_id");
            checkSignDTO.setMethod("your_method");
            checkSignDTO.setBizContent("your_biz_content");
            checkSignDTO.setUtcTimestamp("timestamp");
            checkSignDTO.setSign("received_sign");
            checkSignDTO.setSignType(AmapConstants.SIGN_TYPE_HMAC_SHA256);
            checkSignDTO.setAppSecret("your_app_secret");

            // 验证签名
            boolean isValid = CheckSignUtil.checkSign(checkSignDTO);

            System.out.println("签名验证结果: " + isValid);
        } catch (AmapSignatureException e) {
            System.err.println("签名验证失败: " + e.getMessage());
            // Dereferences getErrorCode(); constructors without a code set UNKNOWN_ERROR, so this
            // holds unless a thrower passed null explicitly.
            System.err.println("错误码: " + e.getErrorCode().getCode());
            System.err.println("错误描述: " + e.getErrorCode().getDescription());
            e.printStackTrace();
        }
    }
}
