/*
 * Verifies a SHA256withRSA request signature. The DTO's fields are copied into a map, sign and
 * sign_type are removed, and the rest is joined as sorted key=value pairs with "&". The signature
 * is then checked against the Base64 sign using an X.509 public key. Parsed public keys are cached
 * in a static concurrent map keyed by the raw key text. Missing inputs and crypto errors surface
 * as AmapSignatureException, except a null DTO, which raises IllegalArgumentException directly.
 */
package com.amap.mp.sdk.util;

import com.amap.mp.sdk.dto.AmapSignatureDTO;
import com.amap.mp.sdk.exception.AmapSignatureException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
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
import java.util.concurrent.ConcurrentHashMap;

/**
 * 签名工具类
 * 负责签名验证、参数处理等功能
 */
public class SignatureUtil {
    
    /**
     * 公钥对象缓存，避免重复解析
     */
    private static final Map<String, PublicKey> PUBLIC_KEY_CACHE = new ConcurrentHashMap<>();
    
    /**
     * 签名参数排除列表
     */
    private static final Set<String> EXCLUDED_SIGN_PARAMS = new HashSet<>(Arrays.asList(
            "sign_type", "sign", "need_encrypt"));
    
    /**
     * 签名验证方法
     * 
     * @param amapSignatureDTO 包含签名验证所需参数的DTO对象
     * 
     * @return 验证结果，true表示验证通过，false表示验证失败
     * 
     * @throws AmapSignatureException 如果签名验证过程中出现错误
     */
    public static boolean rsa256CheckContent(AmapSignatureDTO amapSignatureDTO) throws AmapSignatureException {
        // 请求参数为空
        if (amapSignatureDTO == null) {
            // This check runs outside any try, so a null DTO reaches the caller as
            // IllegalArgumentException instead of AmapSignatureException.
            throw new IllegalArgumentException("请求参数不能为空");
        }
        // 获取签名
        String sign = amapSignatureDTO.getSign();
        // 从amapSignatureDTO中提取参数并处理为map
        Map<String, String> params = convertToMap(amapSignatureDTO);
        // 获取待校验内容
        String content = getSignCheckContent(params);
        // 校验签名
        return rsa256CheckContent(content, sign, amapSignatureDTO.getPublicKey(), amapSignatureDTO.getCharset());
    }
    
    /**
     * 将AmapSignatureDTO中的参数转换为Map
     * 
     * @param amapSignatureDTO 包含签名参数的DTO对象
     * 
     * @return 包含所有非空参数的Map对象
     */
    public static Map<String, String> convertToMap(AmapSignatureDTO amapSignatureDTO) {
        // Only the eight fields below are copied, each only when non-null. Any other DTO property
        // takes no part in the verified string.
        Map<String, String> params = new HashMap<>();
        
        // 添加各个字段到Map中
        if (amapSignatureDTO.getAppId() != null) {
            params.put("app_id", amapSignatureDTO.getAppId());
        }
        if (amapSignatureDTO.getMethod() != null) {
            params.put("method", amapSignatureDTO.getMethod());
        }
        if (amapSignatureDTO.getBizContent() != null) {
            params.put("biz_content", amapSignatureDTO.getBizContent());
        }
        if (amapSignatureDTO.getVersion() != null) {
            params.put("version", amapSignatureDTO.getVersion());
        }
        // sign and sign_type are put in here but stripped again by getSignCheckContent before the
        // string is built.
        if (amapSignatureDTO.getSign() != null) {
            params.put("sign", amapSignatureDTO.getSign());
        }
        if (amapSignatureDTO.getSignType() != null) {
            params.put("sign_type", amapSignatureDTO.getSignType());
        }
        if (amapSignatureDTO.getCharset() != null) {
            // charset is both a signed parameter and the encoding the four-argument overload uses
            // for the content bytes.
            params.put("charset", amapSignatureDTO.getCharset());
        }
        if (amapSignatureDTO.getUtcTimestamp() != null) {
            params.put("utc_timestamp", amapSignatureDTO.getUtcTimestamp());
        }
        
        return params;
    }
    
    /**
     * 签名验证方法
     * 
     * @param content 待验证内容
     * @param sign 签名
     * @param publicKey 高德公钥
     * @param charset 编码格式
     * 
     * @return 验证结果，true表示验证通过，false表示验证失败
     * 
     * @throws AmapSignatureException 如果签名验证过程中出现错误
     */
    public static boolean rsa256CheckContent(String content, String sign, String publicKey, String charset) throws AmapSignatureException {
        try {
            // 验证参数
            if (content == null || content.isEmpty()) {
                throw new IllegalArgumentException("验证内容不能为空");
            }
            if (sign == null || sign.isEmpty()) {
                throw new IllegalArgumentException("签名不能为空");
            }
            if (publicKey == null || publicKey.isEmpty()) {
                throw new IllegalArgumentException("公钥不能为空");
            }
            
            // 使用缓存避免重复解析公钥
            PublicKey pubKey = PUBLIC_KEY_CACHE.computeIfAbsent(publicKey, key -> {
                try {
                    return getPublicKeyFromX509(new ByteArrayInputStream(key.getBytes()));
                } catch (Exception e) {
                    throw new RuntimeException("公钥解析失败: " + e.getMessage(), e);
                }
            });
            
            Signature signature = Signature.getInstance("SHA256WithRSA");
            
            signature.initVerify(pubKey);
            
            // An unknown charset name makes getBytes throw UnsupportedEncodingException, which
            // falls into the final catch. A null or empty charset uses the platform default
            // encoding.
            if (charset != null && !charset.isEmpty()) {
                signature.update(content.getBytes(charset));
            } else {
                signature.update(content.getBytes());
            }
            
            // A malformed Base64 sign throws IllegalArgumentException and is reported as a
            // parameter error. A well-formed signature that does not match returns false.
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException e) {
            throw new AmapSignatureException("签名验证失败: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new AmapSignatureException("参数错误: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new AmapSignatureException("验证过程中发生未知错误: " + e.getMessage(), e);
        }
    }
    
    /**
     * 获取待校验字符串
     * 
     * @param params 参数映射
     * 
     * @return 待校验字符串
     */
    public static String getSignCheckContent(Map<String, String> params) {
        // null comes back as null, which the four-argument overload then rejects as empty content.
        if (params == null) {
            return null;
        }
        // Works on a copy, so the caller's map keeps its sign and sign_type entries.
        // getSignContent also excludes these two keys, plus need_encrypt.
        Map<String, String> paramsCopy = new HashMap<>(params);
        paramsCopy.remove("sign");
        paramsCopy.remove("sign_type");
        return getSignContent(paramsCopy);
    }
    
    /**
     * 获取待验签字符串
     * 
     * @param params 参数映射
     * 
     * @return 待验签字符串
     */
    public static String getSignContent(Map<String, String> params) {
        // null gives null while an empty map gives "". For {method=m, app_id=a, utc_timestamp=1}
        // the result is app_id=a&method=m&utc_timestamp=1.
        if (params == null) {
            return null;
        }
        StringBuilder content = new StringBuilder();
        // 将key放在列表中
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        boolean first = true;
        for (String key : keys) {
            // 跳过不需要参与签名的参数
            if (EXCLUDED_SIGN_PARAMS.contains(key)) {
                continue;
            }
            String value = params.get(key);
            // 跳过空值参数
            if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
                continue;
            }
            if (!first) {
                content.append("&");
            }
            content.append(key).append("=").append(value);
            first = false;
        }
        return content.toString();
    }
    
    /**
     * 从Base64编码的X509公钥内容中读取公钥
     * 
     * @param ins 输入流
     * @return 公钥
     * @throws Exception 如果读取过程中出现错误
     */
    private static PublicKey getPublicKeyFromX509(InputStream ins) throws Exception {
        // The key text is copied out in full, turned back into bytes and Base64-decoded. Line
        // breaks or PEM headers make the basic decoder throw before generatePublic runs.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        StringWriter writer = new StringWriter();

        copy(new InputStreamReader(ins), writer);
        byte[] encodedKey = writer.toString().getBytes();
        encodedKey = Base64.getDecoder().decode(encodedKey);

        return keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
    }
    
    /**
     * 读取输入流内容为字符串
     * 按行读取并拼接，不保留换行符
     * 
     * @param ins 输入流
     * @return 流内容字符串
     * @throws Exception 如果读取过程中出现错误
     */
    private static String readText(InputStream ins) throws Exception {
        if (ins == null) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ins, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
    
    /**
     * 从Reader到Writer的拷贝
     * 
     * @param in 输入流
     * @param out 输出流
     * @throws Exception 如果拷贝过程中出现错误
     */
    private static void copy(InputStreamReader in, StringWriter out) throws Exception {
        // If either argument is null the method returns without writing anything.
        if (in == null || out == null) {
            return;
        }
        int amount;
        char[] buffer = new char[1024];
        // read returns -1 at end of stream. Each chunk of up to 1024 chars is written in order,
        // and the reader is left open.
        while ((amount = in.read(buffer)) != -1) {
            out.write(buffer, 0, amount);
        }
    }
}
