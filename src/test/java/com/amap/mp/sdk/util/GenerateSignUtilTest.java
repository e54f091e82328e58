package com.amap.mp.sdk.util;

import com.amap.mp.sdk.common.AmapConstants;
import com.amap.mp.sdk.dto.AmapGenerateSignDTO;
import com.amap.mp.sdk.exception.AmapSignGenerateException;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenerateSignUtilTest {

    static final String SECRET = Base64.getEncoder().encodeToString("test-app-secret".getBytes(StandardCharsets.UTF_8));

    /** The string that signDTO's fields must be signed over: sorted keys, fixed version and charset. */
    static final String SIGNED_CONTENT = "app_id=app1&biz_content={\"id\":7}&charset=UTF-8&method=amap.test.query"
            + "&utc_timestamp=1700000000000&version=1.0";

    static AmapGenerateSignDTO signDTO(String signType, String secret) {
        AmapGenerateSignDTO dto = new AmapGenerateSignDTO();
        dto.setAppId("app1");
        dto.setMethod("amap.test.query");
        dto.setBizContent("{\"id\":7}");
        dto.setUtcTimestamp("1700000000000");
        dto.setSignType(signType);
        dto.setSecret(secret);
        return dto;
    }

    @Test
    void hmacSignIsHmacOfSortedParameters() throws Exception {
        assertEquals(hmac(SIGNED_CONTENT), GenerateSignUtil.generateSign(signDTO(AmapConstants.SIGN_TYPE_HMAC_SHA256, SECRET)));
    }

    static String hmac(String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(SECRET), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void rsa2SignVerifiesWithPublicKey() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String privateKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());

        String sign = GenerateSignUtil.generateSign(signDTO(AmapConstants.SIGN_TYPE_RSA2, privateKey));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(SIGNED_CONTENT.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(sign)));
    }

    @Test
    void missingTimestampIsFilledAndWrittenBack() throws Exception {
        AmapGenerateSignDTO dto = signDTO(AmapConstants.SIGN_TYPE_HMAC_SHA256, SECRET);
        dto.setUtcTimestamp(null);
        String sign = GenerateSignUtil.generateSign(dto);

        AmapGenerateSignDTO same = signDTO(AmapConstants.SIGN_TYPE_HMAC_SHA256, SECRET);
        same.setUtcTimestamp(dto.getUtcTimestamp());
        assertEquals(GenerateSignUtil.generateSign(same), sign);
    }

    @Test
    void invalidInputThrows() {
        assertThrows(AmapSignGenerateException.class,
                () -> GenerateSignUtil.generateSign(signDTO("MD5", SECRET)));
        assertThrows(AmapSignGenerateException.class,
                () -> GenerateSignUtil.generateSign(signDTO(AmapConstants.SIGN_TYPE_HMAC_SHA256, " ")));
        assertThrows(AmapSignGenerateException.class,
                () -> GenerateSignUtil.generateSign(signDTO(AmapConstants.SIGN_TYPE_RSA2, SECRET)));
        assertThrows(AmapSignGenerateException.class, () -> GenerateSignUtil.generateSign(null));
    }
}
