package com.amap.mp.sdk.util;

import com.amap.mp.sdk.common.AmapConstants;
import com.amap.mp.sdk.dto.AmapCheckSignDTO;
import com.amap.mp.sdk.exception.AmapSignatureException;
import com.amap.mp.sdk.exception.AmapSignatureException.ErrorCode;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CheckSignUtilTest {

    static AmapCheckSignDTO checkDTO(String signType, String sign) {
        AmapCheckSignDTO dto = new AmapCheckSignDTO();
        dto.setAppId("app1");
        dto.setMethod("amap.test.query");
        dto.setBizContent("{\"id\":7}");
        dto.setUtcTimestamp("1700000000000");
        dto.setSignType(signType);
        dto.setSign(sign);
        return dto;
    }

    @Test
    void hmacSignFromGeneratorChecks() throws Exception {
        String sign = GenerateSignUtil.generateSign(
                GenerateSignUtilTest.signDTO(AmapConstants.SIGN_TYPE_HMAC_SHA256, GenerateSignUtilTest.SECRET));
        AmapCheckSignDTO dto = checkDTO(AmapConstants.SIGN_TYPE_HMAC_SHA256, sign);
        dto.setAppSecret(GenerateSignUtilTest.SECRET);
        assertTrue(CheckSignUtil.checkSign(dto));

        dto.setBizContent("{\"id\":8}");
        assertFalse(CheckSignUtil.checkSign(dto));
    }

    @Test
    void rsa2SignFromGeneratorChecks() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String sign = GenerateSignUtil.generateSign(GenerateSignUtilTest.signDTO(AmapConstants.SIGN_TYPE_RSA2,
                Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded())));
        AmapCheckSignDTO dto = checkDTO(AmapConstants.SIGN_TYPE_RSA2, sign);
        dto.setAmapPublicKey(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        assertTrue(CheckSignUtil.checkSign(dto));

        dto.setBizContent("{\"id\":8}");
        assertFalse(CheckSignUtil.checkSign(dto));
    }

    @Test
    void invalidInputGivesItsErrorCode() {
        assertEquals(ErrorCode.NULL_DTO, codeOf(null));
        assertEquals(ErrorCode.MISSING_SIGN, codeOf(checkDTO(AmapConstants.SIGN_TYPE_HMAC_SHA256, " ")));
        assertEquals(ErrorCode.MISSING_APP_SECRET, codeOf(checkDTO(AmapConstants.SIGN_TYPE_HMAC_SHA256, "c2lnbg==")));
        assertEquals(ErrorCode.MISSING_PUBLIC_KEY, codeOf(checkDTO(AmapConstants.SIGN_TYPE_RSA2, "c2lnbg==")));
        assertEquals(ErrorCode.UNSUPPORTED_SIGN_TYPE, codeOf(checkDTO("MD5", "c2lnbg==")));

        AmapCheckSignDTO badKey = checkDTO(AmapConstants.SIGN_TYPE_RSA2, "c2lnbg==");
        badKey.setAmapPublicKey("a2V5");
        assertEquals(ErrorCode.INVALID_PUBLIC_KEY_FORMAT, codeOf(badKey));
    }

    private static ErrorCode codeOf(AmapCheckSignDTO dto) {
        return assertThrows(AmapSignatureException.class, () -> CheckSignUtil.checkSign(dto)).getErrorCode();
    }
}
