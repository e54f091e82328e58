/*
 * Verifies the signature on a request or callback by rebuilding the exact string that was signed
 * and checking it with either RSA2 or HMAC-SHA256. checkSign is the only public entry besides the
 * io helper. It runs validateRequiredParameters, then buildParameterMap, then verifySignature.
 * verifySignature builds the content with getSignContent and sends it to checkSignWithRSA or
 * checkSignWithHMACSHA256, depending on the sign type. Each failure becomes an
 * AmapSignatureException with a specific ErrorCode. A signature that does not match returns false
 * and is not thrown. The class keeps no state beyond its logger and a constant set of excluded
 * keys.
 */
package com.amap.mp.sdk.util;

import com.amap.mp.sdk.dto.AmapCheckSignDTO;
import com.amap.mp.sdk.exception.AmapSignatureException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CheckSignUtil {

    private static final Logger logger = Logger.getLogger(CheckSignUtil.class.getName());

    /**
     * 排除的签名参数字段
     */
    private static final Set<String> EXCLUDED_SIGN_PARAMS = new HashSet<>(Arrays.asList("sign_type", "sign", "need_encrypt"));

    /**
     * 验证高德API请求或回调的签名
     *
     * @param aMapSdkDTO 签名验证所需的参数DTO
     * @return 签名验证结果，true表示验证通过，false表示验证失败
     * @throws AmapSignatureException 验证签名时发生异常
     */
    public static boolean checkSign(AmapCheckSignDTO aMapSdkDTO) throws AmapSignatureException {
        logger.log(Level.INFO, "开始验证高德API签名");

        if (aMapSdkDTO == null) {
            logger.log(Level.SEVERE, "AmapCheckSignDTO object is null.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.NULL_DTO, "AmapCheckSignDTO object is null.");
        }

        // Validation must run first, because buildParameterMap copies values without checks and
        // later steps expect every required value, and the key for the chosen sign type, to be
        // non-blank.
        validateRequiredParameters(aMapSdkDTO);
        Map<String, String> params = buildParameterMap(aMapSdkDTO);

        try {
            boolean result = verifySignature(params, aMapSdkDTO);
            logger.log(Level.INFO, "高德API签名验证结果: {0}", result);
            return result;
        } catch (AmapSignatureException e) {
            logger.log(Level.SEVERE, "Failed to verify signature: ", e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to verify signature: ", e);
            throw new AmapSignatureException(
                    AmapSignatureException.ErrorCode.SECURITY_VERIFICATION_FAILED,
                    "Failed to verify signature: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * 验证DTO中必需参数是否完整
     *
     * @param aMapSdkDTO 待验证的DTO
     * @throws AmapSignatureException 参数缺失或为空时抛出
     */
    private static void validateRequiredParameters(AmapCheckSignDTO aMapSdkDTO) throws AmapSignatureException {
        // Each field is trimmed before the empty check, so a value made only of whitespace is
        // rejected as missing.
        if (aMapSdkDTO.getAppId() == null || aMapSdkDTO.getAppId().trim().isEmpty()) {
            logger.log(Level.SEVERE, "AppId is missing or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_APP_ID, "AppId is missing or empty.");
        }

        if (aMapSdkDTO.getMethod() == null || aMapSdkDTO.getMethod().trim().isEmpty()) {
            logger.log(Level.SEVERE, "Method is missing or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_METHOD, "Method is missing or empty.");
        }

        if (aMapSdkDTO.getBizContent() == null || aMapSdkDTO.getBizContent().trim().isEmpty()) {
            logger.log(Level.SEVERE, "BizContent is missing or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_BIZ_CONTENT, "BizContent is missing or empty.");
        }

        if (aMapSdkDTO.getUtcTimestamp() == null || aMapSdkDTO.getUtcTimestamp().trim().isEmpty()) {
            logger.log(Level.SEVERE, "UtcTimestamp is missing or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_TIMESTAMP, "UtcTimestamp is missing or empty.");
        }

        if (aMapSdkDTO.getSign() == null || aMapSdkDTO.getSign().trim().isEmpty()) {
            logger.log(Level.SEVERE, "Sign is missing or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_SIGN, "Sign is missing or empty.");
        }

        if (aMapSdkDTO.getSignType() == null || aMapSdkDTO.getSignType().trim().isEmpty()) {
            logger.log(Level.SEVERE, "SignType is missing or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_SIGN_TYPE, "SignType is missing or empty.");
        }

        // 根据签名类型检查对应的必需参数
        if (aMapSdkDTO.getSignType().equals("RSA2") &&
                (aMapSdkDTO.getAmapPublicKey() == null || aMapSdkDTO.getAmapPublicKey().trim().isEmpty())) {
            logger.log(Level.SEVERE, "AmapPublicKey is missing or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_PUBLIC_KEY, "AmapPublicKey is missing or empty.");
        }

        // The sign type is compared with equals, so the match is case-sensitive. Any other value,
        // such as "rsa2", passes this method without a key check and is rejected later in
        // verifySignature as UNSUPPORTED_SIGN_TYPE.
        if (aMapSdkDTO.getSignType().equals("HMAC-SHA256") &&
                (aMapSdkDTO.getAppSecret() == null || aMapSdkDTO.getAppSecret().trim().isEmpty())) {
            logger.log(Level.SEVERE, "AppSecret is missing or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_APP_SECRET, "AppSecret is missing or empty.");
        }
    }

    /**
     * 从DTO转换数据构建参数映射表
     *
     * @param aMapSdkDTO 包含参数的DTO
     * @return 构建的参数映射表
     */
    private static Map<String, String> buildParameterMap(AmapCheckSignDTO aMapSdkDTO) {
        // A HashMap is enough because getSignContent sorts the keys itself, so insertion order has
        // no effect on the signed string.
        Map<String, String> params = new HashMap<>();
        params.put("biz_content", aMapSdkDTO.getBizContent());
        params.put("app_id", aMapSdkDTO.getAppId());
        params.put("utc_timestamp", aMapSdkDTO.getUtcTimestamp());
        params.put("method", aMapSdkDTO.getMethod());
        params.put("sign", aMapSdkDTO.getSign());
        // version and charset are fixed here and not read from the DTO, so a payload that was
        // signed with other values would fail to verify.
        params.put("version", "1.0");
        params.put("charset", "UTF-8");
        params.put("sign_type", aMapSdkDTO.getSignType());
        return params;
    }

    /**
     * 验证参数签名
     * 此方法会根据签名类型验证请求或回调时候的签名
     *
     * @param paramFromAmap 来自高德的参数包含的签名和待签名的内容
     * @param aMapSdkDTO    AmapCheckSignDTO object.
     * @return 验证结果，true表示验证通过，false表示验证失败
     * @throws AmapSignatureException 验证过程中发生错误时抛出
     */
    private static boolean verifySignature(Map<String, String> paramFromAmap, AmapCheckSignDTO aMapSdkDTO) throws AmapSignatureException {
        // checkSign always passes a map of eight entries with a non-blank sign, so these checks
        // only matter if this method gains other callers.
        if (paramFromAmap == null || paramFromAmap.isEmpty()) {
            logger.log(Level.SEVERE, "Parameter map is null or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.EMPTY_PARAM_MAP, "Parameter map is null or empty.");
        }

        if (!paramFromAmap.containsKey("sign") || paramFromAmap.get("sign") == null || paramFromAmap.get("sign").trim().isEmpty()) {
            logger.log(Level.SEVERE, "Sign is missing or empty in parameter map.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.MISSING_SIGN, "Sign is missing or empty in parameter map.");
        }

        try {
            // 获取待验签内容
            String signContent = getSignContent(paramFromAmap);
            // The branch follows the DTO's sign type. The sign_type entry in the map is never read
            // here.
            String signType = aMapSdkDTO.getSignType();
            boolean verifyResult;

            if ("RSA2".equals(signType)) {
                // RSA2签名验证
                verifyResult = checkSignWithRSA(signContent, paramFromAmap.get("sign"), aMapSdkDTO.getAmapPublicKey());
                logger.log(Level.INFO, "RSA2签名验证结果: {0}", verifyResult);
            } else if ("HMAC-SHA256".equals(signType)) {
                // HMAC-SHA256签名验证
                verifyResult = checkSignWithHMACSHA256(signContent, paramFromAmap.get("sign"), aMapSdkDTO.getAppSecret());
                logger.log(Level.INFO, "HMAC-SHA256签名验证结果: {0}", verifyResult);
            } else {
                // This is thrown inside the try, so the first catch below logs it and rethrows it
                // unchanged rather than wrapping it.
                throw new AmapSignatureException(AmapSignatureException.ErrorCode.UNSUPPORTED_SIGN_TYPE, "不支持的签名类型: " + signType);
            }

            return verifyResult;

        } catch (AmapSignatureException e) {
            logger.log(Level.SEVERE, "签名验证参数错误: ", e);
            throw e;
        } catch (Exception e) {
            // Runtime failures from the helpers land here, such as an unexpected null or a
            // formatting error, and are reported as SECURITY_VERIFICATION_FAILED.
            logger.log(Level.SEVERE, "签名验证失败: ", e);
            throw new AmapSignatureException(
                    AmapSignatureException.ErrorCode.SECURITY_VERIFICATION_FAILED,
                    "签名验证失败: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * 获取待签名内容
     *
     * @param paramMap 参数Map
     * @return 待签名内容
     */
    private static String getSignContent(Map<String, String> paramMap) {
        // Returning "" makes both checkers throw EMPTY_CONTENT, because they reject empty content.
        if (paramMap == null || paramMap.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        List<String> keys = new ArrayList<>(paramMap.keySet());
        // The keys are sorted in natural String order. The map from checkSign becomes
        // "app_id=A&biz_content=B&charset=UTF-8&method=M&utc_timestamp=T&version=1.0", with sign
        // and sign_type skipped.
        Collections.sort(keys);
        boolean first = true;
        for (String key : keys) {
            if (EXCLUDED_SIGN_PARAMS.contains(key)) {
                continue;
            }
            String value = paramMap.get(key);
            // Keys with null or empty values are dropped entirely, including their "&". The signer
            // must skip them the same way, or the strings will differ.
            if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
                continue;
            }
            // The first flag adds "&" only between pairs that were kept, so skipped keys leave no
            // stray separators.
            if (!first) {
                content.append("&");
            }
            content.append(key).append("=").append(value);
            first = false;
        }
        return content.toString();
    }

    /**
     * 使用RSA公钥验证高德签名
     *
     * @param content       待签名字符串
     * @param sign          Base64编码的签名
     * @param amapPublicKey 高德公钥
     * @return true-验签成功，false-验签失败
     * @throws AmapSignatureException 验签过程中发生错误时抛出
     */
    private static boolean checkSignWithRSA(String content, String sign, String amapPublicKey) throws AmapSignatureException {
        if (content == null || content.isEmpty()) {
            logger.log(Level.SEVERE, "Content is null or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.EMPTY_CONTENT, "Content is null or empty.");
        }

        if (sign == null || sign.isEmpty()) {
            logger.log(Level.SEVERE, "Sign is null or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.EMPTY_SIGN, "Sign is null or empty.");
        }

        if (amapPublicKey == null || amapPublicKey.isEmpty()) {
            logger.log(Level.SEVERE, "Amap public key is null or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.EMPTY_KEY, "Amap public key is null or empty.");
        }

        try {
            // KeyFactory, Signature and the Base64 decoders all throw exceptions that are sorted
            // into the catch blocks below.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            StringWriter writer = new StringWriter();
            // The key string is copied through a Reader into a StringWriter. The result is the
            // same text, turned back into bytes for decoding.
            io(new InputStreamReader(new ByteArrayInputStream(amapPublicKey.getBytes())), writer);
            byte[] encodedKey = writer.toString().getBytes();
            // The basic Base64 decoder accepts no line breaks, spaces or PEM header lines. Such
            // input throws IllegalArgumentException, which reaches the generic catch below.
            encodedKey = Base64.getDecoder().decode(encodedKey);
            // After decoding, the bytes must be a DER X.509 SubjectPublicKeyInfo structure, or
            // generatePublic throws InvalidKeySpecException.
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initVerify(pubKey);
            // The content is encoded as UTF-8 to match the charset=UTF-8 entry in the signed
            // string.
            signature.update(content.getBytes("UTF-8"));
            // The sign must be standard Base64. verify returns false on a mismatch, and that false
            // is passed back to the caller.
            boolean result = signature.verify(Base64.getDecoder().decode(sign));
            logger.log(Level.INFO, "RSA签名验证结果: {0}", result);
            return result;
        } catch (InvalidKeySpecException e) {
            logger.log(Level.SEVERE, "Invalid public key format: ", e);
            throw new AmapSignatureException(
                    AmapSignatureException.ErrorCode.INVALID_PUBLIC_KEY_FORMAT,
                    "Invalid public key format: " + e.getMessage(),
                    e
            );
        } catch (GeneralSecurityException e) {
            logger.log(Level.SEVERE, "Security verification failed: ", e);
            throw new AmapSignatureException(
                    AmapSignatureException.ErrorCode.SECURITY_VERIFICATION_FAILED,
                    "Security verification failed: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error during signature verification: ", e);
            throw new AmapSignatureException(
                    AmapSignatureException.ErrorCode.SECURITY_VERIFICATION_FAILED,
                    "Unexpected error during signature verification: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * 使用HMAC-SHA256验证签名
     *
     * @param content 待签名内容
     * @param sign    待验证的签名
     * @param appSecret 用户的appSecret
     * @return 验签结果
     * @throws AmapSignatureException 验签过程中发生错误时抛出
     */
    private static boolean checkSignWithHMACSHA256(String content, String sign, String appSecret) throws AmapSignatureException {
        if (content == null || content.isEmpty()) {
            logger.log(Level.SEVERE, "Content is null or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.EMPTY_CONTENT, "Content is null or empty.");
        }

        if (sign == null || sign.isEmpty()) {
            logger.log(Level.SEVERE, "Sign is null or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.EMPTY_SIGN, "Sign is null or empty.");
        }

        if (appSecret == null || appSecret.isEmpty()) {
            logger.log(Level.SEVERE, "AppSecret is null or empty.");
            throw new AmapSignatureException(AmapSignatureException.ErrorCode.EMPTY_KEY, "AppSecret is null or empty.");
        }

        try {
            // The app secret is Base64-decoded and used as the raw key bytes, not its plain text
            // bytes, so it must be valid Base64.
            byte[] keyBytes = Base64.getDecoder().decode(appSecret);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
            // HmacSHA256 always yields 32 bytes, so the decoded sign must be exactly 32 bytes to
            // ever match.
            byte[] expectedSign = mac.doFinal(content.getBytes("UTF-8"));

            byte[] actualSign = Base64.getDecoder().decode(sign);
            // MessageDigest.isEqual compares the whole arrays and returns false when their lengths
            // differ, so a short or long sign fails without an exception.
            boolean result = MessageDigest.isEqual(expectedSign, actualSign);
            logger.log(Level.INFO, "HMAC-SHA256签名验证结果: {0}", result);
            return result;
        } catch (GeneralSecurityException e) {
            logger.log(Level.SEVERE, "HMAC-SHA256 security verification failed: ", e);
            throw new AmapSignatureException(
                    AmapSignatureException.ErrorCode.HMAC_VERIFICATION_FAILED,
                    "HMAC-SHA256 security verification failed: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error during HMAC-SHA256 signature verification: ", e);
            throw new AmapSignatureException(
                    AmapSignatureException.ErrorCode.HMAC_VERIFICATION_FAILED,
                    "Unexpected error during HMAC-SHA256 signature verification: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * 用于将Reader中的内容复制到Writer中
     *
     * @param in  Reader
     * @param out Writer
     * @throws IOException 复制过程中发生错误时抛出
     */
    public static void io(Reader in, Writer out) throws IOException {
        int bufferSize = 4096;
        char[] buffer = new char[bufferSize];
        int amount;
        // read returns -1 at the end of the stream, which stops the loop. Each pass writes only
        // the count that was read, so a partly filled buffer adds no leftover characters.
        while ((amount = in.read(buffer)) >= 0) {
            out.write(buffer, 0, amount);
        }
    }
}
