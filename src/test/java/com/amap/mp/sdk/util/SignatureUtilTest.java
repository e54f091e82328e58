package com.amap.mp.sdk.util;

import com.amap.mp.sdk.common.AmapConstants;
import com.amap.mp.sdk.dto.AmapSignatureDTO;
import com.amap.mp.sdk.exception.AmapSignatureException;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignatureUtilTest {

    @Test
    void rsa2SignFromGeneratorVerifies() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        AmapSignatureDTO dto = new AmapSignatureDTO();
        dto.setAppId("app1");
        dto.setMethod("amap.test.query");
        dto.setBizContent("{\"id\":7}");
        dto.setUtcTimestamp("1700000000000");
        dto.setVersion(AmapConstants.VERSION);
        dto.setCharset(AmapConstants.CHARSET);
        dto.setSignType(AmapConstants.SIGN_TYPE_RSA2);
        dto.setPublicKey(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        dto.setSign(GenerateSignUtil.generateSign(GenerateSignUtilTest.signDTO(AmapConstants.SIGN_TYPE_RSA2,
                Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()))));
        assertTrue(SignatureUtil.rsa256CheckContent(dto));

        dto.setMethod("amap.test.other");
        assertFalse(SignatureUtil.rsa256CheckContent(dto));

        dto.setSign("not base64!");
        assertThrows(AmapSignatureException.class, () -> SignatureUtil.rsa256CheckContent(dto));
    }
}
