/*
 * Runs HMAC-SHA256 signing: it fills an AmapGenerateSignDTO with app id, method, business content,
 * current timestamp, sign type and secret, calls GenerateSignUtil.generateSign and prints the
 * returned signature, or the message and stack trace on AmapSignGenerateException.
 */
package com.amap.mp.sdk.util;

import com.amap.mp.sdk.common.AmapConstants;
import com.amap.mp.sdk.dto.AmapGenerateSignDTO;
import com.amap.mp.sdk.exception.AmapSignGenerateException;

/**
 * HMAC-SHA256签名生成示例
 *
 */
public class AmapSignGenerateHMACExample {

    public static void main(String[] args) {
        try {
            // 创建签名DTO
            AmapGenerateSignDTO signDTO = new AmapGenerateSignDTO();
            signDTO.setAppId("your_app_id");
            signDTO.setMethod("your_method");
            signDTO.setBizContent("your_biz_content");
            // Timestamp is System.currentTimeMillis() as decimal text, milliseconds since the Unix
            // epoch, not seconds.
            signDTO.setUtcTimestamp(String.valueOf(System.currentTimeMillis()));
            signDTO.setSignType(AmapConstants.SIGN_TYPE_HMAC_SHA256);
            signDTO.setSecret("your_app_secret");

            // 生成签名
            String sign = GenerateSignUtil.generateSign(signDTO);

            System.out.println("生成的签名: " + sign);
        } catch (AmapSignGenerateException e) {
            System.err.println("签名生成失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
