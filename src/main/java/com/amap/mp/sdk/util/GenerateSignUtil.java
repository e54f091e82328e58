/*
 * Builds a Base64 request signature. generateSign first fills in a missing timestamp. It then
 * checks the required fields and copies them into a parameter map that also holds fixed version
 * and charset entries. Finally it signs the sorted key=value string with either SHA256withRSA over
 * a PKCS#8 private key (RSA2) or HmacSHA256. Parsed keys are kept in two static concurrent maps
 * keyed by the raw secret text, so each distinct secret is decoded once and shared across threads.
 * Failures are logged and rethrown as AmapSignGenerateException with the original exception as
 * cause.
 */
package com.amap.mp.sdk.util;

import com.amap.mp.sdk.dto.AmapGenerateSignDTO;
import com.amap.mp.sdk.exception.AmapSignGenerateException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名工具类
 * 负责签名生成、参数处理等功能
 */
public class GenerateSignUtil {
    
    private static final Logger logger = Logger.getLogger(GenerateSignUtil.class.getName());
    
    /**
     * Keys left out of the signed string. sign_type is put into the map by buildParameterMap but
     * is dropped here, so it never takes part in the signature.
     */
    private static final Set<String> EXCLUDED_SIGN_PARAMS = new HashSet<>(Arrays.asList(
            "sign_type", "sign", "need_encrypt"));
    
    /**
     * Key对象缓存，避免重复解析
     */
    private static final Map<String, PrivateKey> PRIVATE_KEY_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds the HMAC key spec per Base64 secret string. Neither cache removes entries, so each map
     * grows by one entry per distinct secret passed in.
     */
    private static final Map<String, SecretKeySpec> SECRET_KEY_CACHE = new ConcurrentHashMap<>();
    
    /**
     * 入口函数，用于生成签名
     * 
     * @param amapGenerateSignDTO 包含签名所需各参数的DTO对象
     * 
     * @return 生成的完整签名
     * 
     * @throws AmapSignGenerateException 如果签名生成过程中出现错误
     */
    public static String generateSign(AmapGenerateSignDTO amapGenerateSignDTO) throws AmapSignGenerateException {
        logger.log(Level.INFO, "开始生成高德API签名");
        
        // Everything, including the AmapSignGenerateException thrown by validation, lands in the
        // catch below and is rewrapped with a second 签名生成失败 prefix.
        try {
            // 传递参数为空
            if (amapGenerateSignDTO == null) {
                logger.log(Level.SEVERE, "传递参数为空");
                throw new AmapSignGenerateException("传递参数为空");
            }
            
            // 如果 timestamp 为空，使用当前 UTC 时间戳进行初始化
            if (amapGenerateSignDTO.getUtcTimestamp() == null) {
                // This writes into the caller's DTO, so the millisecond epoch value (for example a
                // 13-digit number) stays on the object after the call. A reused DTO keeps this
                // first timestamp.
                amapGenerateSignDTO.setUtcTimestamp(String.valueOf(System.currentTimeMillis()));
            }
            
            // 1. 验证必填参数
            validateRequiredParameters(amapGenerateSignDTO);
            
            // 2. 构建参数映射
            Map<String, String> params = buildParameterMap(amapGenerateSignDTO);
            
            // 3. 生成签名
            String sign = generateSignature(params, amapGenerateSignDTO.getSignType(), amapGenerateSignDTO.getSecret());
            
            logger.log(Level.INFO, "高德API签名生成成功");
            return sign;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "签名生成失败: ", e);
            throw new AmapSignGenerateException("签名生成失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 验证必填参数
     * 
     * @param amapGenerateSignDTO 包含签名参数的DTO对象
     * 
     * @throws AmapSignGenerateException 如果必填参数缺失
     */
    private static void validateRequiredParameters(AmapGenerateSignDTO amapGenerateSignDTO) throws AmapSignGenerateException {
        logger.log(Level.FINE, "开始验证必填参数");
        
        // 传递参数为空
        if (amapGenerateSignDTO == null) {
            logger.log(Level.SEVERE, "传递参数为空");
            throw new AmapSignGenerateException("传递参数为空");
        }
        
        // appId
        if (amapGenerateSignDTO.getAppId() == null || amapGenerateSignDTO.getAppId().trim().isEmpty()) {
            logger.log(Level.SEVERE, "缺少必填参数app_id");
            throw new AmapSignGenerateException("缺少必填参数app_id");
        }
        // method
        if (amapGenerateSignDTO.getMethod() == null || amapGenerateSignDTO.getMethod().trim().isEmpty()) {
            logger.log(Level.SEVERE, "缺少必填参数method");
            throw new AmapSignGenerateException("缺少必填参数method");
        }
        // utcTimestamp
        if (amapGenerateSignDTO.getUtcTimestamp() == null || amapGenerateSignDTO.getUtcTimestamp().trim().isEmpty()) {
            logger.log(Level.SEVERE, "缺少必填参数utcTimestamp");
            throw new AmapSignGenerateException("缺少必填参数utcTimestamp");
        }
        // bizContent
        if (amapGenerateSignDTO.getBizContent() == null || amapGenerateSignDTO.getBizContent().trim().isEmpty()) {
            logger.log(Level.SEVERE, "缺少必填参数biz_content");
            throw new AmapSignGenerateException("缺少必填参数biz_content");
        }
        
        // signType
        if (amapGenerateSignDTO.getSignType() == null || amapGenerateSignDTO.getSignType().trim().isEmpty()) {
            logger.log(Level.SEVERE, "缺少必填参数sign_type");
            throw new AmapSignGenerateException("缺少必填参数sign_type");
        }
        // 检查 signType
        if (!"HMAC-SHA256".equals(amapGenerateSignDTO.getSignType()) && !"RSA2".equals(amapGenerateSignDTO.getSignType())) {
            logger.log(Level.SEVERE, "sign_type参数值不合法，必须是HMAC-SHA256或RSA2");
            throw new AmapSignGenerateException("sign_type参数值不合法，必须是HMAC-SHA256或RSA2");
        }
        // 密钥对于HMAC-SHA256是secret，对于RSA2是私钥
        if (amapGenerateSignDTO.getSecret() == null || amapGenerateSignDTO.getSecret().trim().isEmpty()) {
            logger.log(Level.SEVERE, "缺少必填参数secret");
            throw new AmapSignGenerateException("缺少必填参数secret");
        }
        // 可选参数 accessId, accessType 这里不做验证
        
        logger.log(Level.FINE, "必填参数验证通过");
    }
    
    /**
     * 构建参数映射
     * 
     * @param amapGenerateSignDTO 包含签名参数的DTO对象
     * @return 参数映射表
     */
    private static Map<String, String> buildParameterMap(AmapGenerateSignDTO amapGenerateSignDTO) {
        logger.log(Level.FINE, "开始构建参数映射");
        
        // 构建参数映射表
        Map<String, String> params = new HashMap<>();
        
        params.put("biz_content", amapGenerateSignDTO.getBizContent());
        // When reached from generateSign the timestamp is already set, so the fallback branch only
        // matters for other callers.
        params.put("utc_timestamp", amapGenerateSignDTO.getUtcTimestamp() != null ? amapGenerateSignDTO.getUtcTimestamp() : String.valueOf(System.currentTimeMillis()));
        // version and charset are added on every call with these fixed values and are part of the
        // signed string.
        params.put("version", "1.0"); // 固定值
        params.put("charset", "UTF-8"); // 固定取值为 UTF-8
        params.put("method", amapGenerateSignDTO.getMethod());
        params.put("app_id", amapGenerateSignDTO.getAppId());
        params.put("sign_type", amapGenerateSignDTO.getSignType());
        
        // Optional fields are added only when non-null. An empty string is still put in, but
        // getSignContent skips empty values, so null and "" produce the same signature.
        if (amapGenerateSignDTO.getAccessType() != null) {
            params.put("access_type", amapGenerateSignDTO.getAccessType());
        }
        if (amapGenerateSignDTO.getAccessId() != null) {
            params.put("access_id", amapGenerateSignDTO.getAccessId());
        }
        
        logger.log(Level.FINE, "参数映射构建完成");
        return params;
    }
    
    /**
     * 生成签名
     * 
     * @param paramMap 参数映射
     * @param signType 签名类型
     * @param secret 密钥
     * @return 生成的签名
     * @throws AmapSignGenerateException 如果签名生成过程中出现错误
     */
    private static String generateSignature(Map<String, String> paramMap, String signType, String secret) 
            throws AmapSignGenerateException {
        // Exceptions from the helpers are already AmapSignGenerateException. They are wrapped once
        // more here and again in generateSign.
        try {
            // 获取待签名字符串
            String signContent = getSignContent(paramMap);
            
            // 根据签名类型生成签名
            if ("RSA2".equals(signType)) {
                return signStringWithRSA(signContent, secret);
            } else if ("HMAC-SHA256".equals(signType)) {
                return signStringWithHMACSHA256(signContent, secret);
            } else {
                // generateSign cannot reach this branch, because validation admits only these two
                // types. It applies to other values passed to this method.
                throw new AmapSignGenerateException("不支持的签名类型: " + signType);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "签名生成失败: ", e);
            throw new AmapSignGenerateException("签名生成失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 将参数映射中的参数转换为待加签字符串
     * 筛选掉sign、sign_type、need_encrypt参数，然后按照键值的字典序顺序排序
     * 最后用&拼接成以下格式的字符串：key1=value1&key2=value2...
     * 
     * @param paramMap 参数映射
     * @return 待加签字符串
     */
    private static String getSignContent(Map<String, String> paramMap) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "开始转换参数为待加签字符串");
        }
        
        // A null or empty map yields "", which the helpers then sign as zero bytes.
        if (paramMap == null || paramMap.isEmpty()) {
            return "";
        }
        
        StringBuilder content = new StringBuilder();
        
        // 获取排序后的参数名列表
        List<String> keys = new ArrayList<>(paramMap.keySet());
        // The sort uses natural String order (UTF-16 code units), so uppercase sorts before
        // lowercase. With all fields set, the result reads
        // access_id=..&access_type=..&app_id=a1&biz_content=x&charset=UTF-8&method=m&utc_timestamp=123&version=1.0.
        Collections.sort(keys);
        
        boolean first = true;
        for (String key : keys) {
            // 跳过不需要参与签名的参数
            if (EXCLUDED_SIGN_PARAMS.contains(key)) {
                continue;
            }
            
            String value = paramMap.get(key);
            // 跳过空值参数
            if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
                continue;
            }
            
            // The first flag puts "&" only between emitted pairs, so a skipped key leaves neither
            // a leading nor a doubled separator.
            if (!first) {
                content.append("&");
            }
            // Values are appended as they are, with no URL encoding, so a value containing "&" or
            // "=" enters the string unchanged.
            content.append(key).append("=").append(value);
            first = false;
        }
        
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "参数转换为待加签字符串完成");
        }
        return content.toString();
    }
    
    /**
     * RSA2签名实现
     * 使用SHA256withRSA签名算法对字符串进行签名
     * 
     * @param signContent 待签名字符串
     * @param merchantPrivateKey 商户私钥
     * @return 签名结果
     * @throws AmapSignGenerateException 如果签名过程中出现错误
     */
    private static String signStringWithRSA(String signContent, String merchantPrivateKey) 
            throws AmapSignGenerateException {
        try {
            // 使用缓存避免重复解析私钥
            PrivateKey priKey = PRIVATE_KEY_CACHE.computeIfAbsent(merchantPrivateKey, key -> {
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    // The key text is read back through readText, using the platform default
                    // charset, and then Base64-decoded. The basic decoder throws on characters
                    // outside its alphabet, such as line breaks or PEM header dashes, so only bare
                    // Base64 of the DER bytes parses.
                    byte[] encodedKey = readText(new ByteArrayInputStream(key.getBytes())).getBytes();
                    encodedKey = Base64.getDecoder().decode(encodedKey);
                    return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "私钥解析失败: ", ex);
                    throw new RuntimeException("私钥解析失败: " + ex.getMessage(), ex);
                }
            });
            
            // A new Signature is created per call because the instance holds state between
            // initSign and sign. Only the PrivateKey is shared through the cache.
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(priKey);
            // The content is always encoded as UTF-8, matching the fixed charset=UTF-8 parameter
            // that is part of the signed string.
            signature.update(signContent.getBytes(StandardCharsets.UTF_8));
            
            byte[] signed = signature.sign();
            
            // This is standard padded Base64. A 2048-bit key gives a 256-byte signature, which is
            // 86 groups of 4, or 344 characters.
            return new String(Base64.getEncoder().encode(signed));
        } catch (GeneralSecurityException ex) {
            logger.log(Level.SEVERE, "安全相关异常: ", ex);
            throw new AmapSignGenerateException("安全相关异常: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "签名生成异常: ", ex);
            throw new AmapSignGenerateException("签名生成异常: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * HMAC-SHA256签名算法实现
     * 使用Base64密钥生成HmacSHA256消息签名
     * 
     * @param signContent 待签名字符串
     * @param appSecret Base64格式的密钥
     * @return Base64格式的签名结果
     * @throws AmapSignGenerateException 如果签名过程中出现错误
     */
    private static String signStringWithHMACSHA256(String signContent, String appSecret) 
            throws AmapSignGenerateException {
        try {
            // 使用缓存避免重复解析密钥
            SecretKeySpec secretKey = SECRET_KEY_CACHE.computeIfAbsent(appSecret, key -> {
                try {
                    byte[] keyBytes = Base64.getDecoder().decode(key);
                    return new SecretKeySpec(keyBytes, "HmacSHA256");
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "密钥解析失败: ", ex);
                    throw new RuntimeException("密钥解析失败: " + ex.getMessage(), ex);
                }
            });
            
            // 初始化Mac对象
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            
            // 计算签名
            byte[] signature = mac.doFinal(signContent.getBytes(StandardCharsets.UTF_8));
            // HmacSHA256 produces 32 bytes: 10 full groups of 3 plus 2 leftover bytes. That
            // encodes to 44 characters ending in a single "=".
            return new String(Base64.getEncoder().encode(signature));
        } catch (GeneralSecurityException ex) {
            logger.log(Level.SEVERE, "HMAC-SHA256 签名安全相关异常: ", ex);
            throw new AmapSignGenerateException("HMAC-SHA256 签名安全相关异常: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "HMAC-SHA256 签名生成异常: ", ex);
            throw new AmapSignGenerateException("HMAC-SHA256 签名生成异常: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * 读取输入流内容为字符串
     * 使用字符缓冲区读取
     * 
     * @param in 输入流
     * @return 流内容字符串
     * @throws IOException 如果读取过程中出现I/O错误
     */
    private static String readText(InputStream in) throws IOException {
        // InputStreamReader without a charset argument decodes with the platform default charset,
        // and the reader is not closed here.
        Reader reader = new InputStreamReader(in);
        StringWriter writer = new StringWriter();
        
        final int bufferSize = 4096;
        char[] buffer = new char[bufferSize];
        int amount;
        
        // read returns -1 at end of stream, which ends the loop. Each chunk of up to 4096 chars is
        // appended to the writer in order.
        while ((amount = reader.read(buffer)) >= 0) {
            writer.write(buffer, 0, amount);
        }
        
        return writer.toString();
    }
}
