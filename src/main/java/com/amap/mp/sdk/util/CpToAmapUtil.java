/*
 * Sends a signed call to the API: it fills in and checks the request, gets a signature from
 * GenerateSignUtil, and POSTs form-encoded parameters to the given URL. rest drives the flow in
 * order: validateRequestParams, signing, buildCommonParams, then sendPostRequest, which uses
 * buildQueryString, getHttpURLConnection and readResponse, and finally processResponse. Every
 * failure along this path is wrapped in AmapApiException. An empty response body gives null, not
 * an exception.
 */
package com.amap.mp.sdk.util;

import com.alibaba.fastjson.JSONObject;
import com.amap.mp.sdk.common.AmapConstants;
import com.amap.mp.sdk.dto.AmapGenerateSignDTO;
import com.amap.mp.sdk.dto.AmapRestDTO;
import com.amap.mp.sdk.exception.AmapApiException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * API通信工具类
 * 用于主动调用高德API
 */
public class CpToAmapUtil {

    private static final Logger logger = Logger.getLogger(CpToAmapUtil.class.getName());

    /**
     * 向高德提供API的URL地址发送请求，请求参数通过AmapRestDTO对象传递，返回值为JSONObject对象，如返回null可能出现问题
     *
     * @param amapRestDTO AmapRestDTO object
     * @return 返回高德提供API的响应结果
     * @throws AmapApiException 调用API失败时抛出
     */
    public static JSONObject rest(AmapRestDTO amapRestDTO) throws AmapApiException {
        try {
            // 检查时间戳，如果没有则生成当前时间戳
            if (amapRestDTO != null && amapRestDTO.getUtcTimestamp() == null) {
                amapRestDTO.setUtcTimestamp(String.valueOf(System.currentTimeMillis()));
            }

            // 验证请求参数
            validateRequestParams(amapRestDTO);

            logger.log(Level.INFO, "开始调用高德API，method: {0}, url: {1}",
                    new Object[]{amapRestDTO.getMethod(), amapRestDTO.getUrl()});

            // 生成签名
            AmapGenerateSignDTO amapGenerateSignDTO = new AmapGenerateSignDTO();
            amapGenerateSignDTO.setAppId(amapRestDTO.getAppId());
            amapGenerateSignDTO.setMethod(amapRestDTO.getMethod());
            amapGenerateSignDTO.setBizContent(amapRestDTO.getBizContent());
            amapGenerateSignDTO.setSignType(amapRestDTO.getSignType());
            amapGenerateSignDTO.setSecret(amapRestDTO.getSecret());
            amapGenerateSignDTO.setUtcTimestamp(amapRestDTO.getUtcTimestamp());
            amapGenerateSignDTO.setAccessType(amapRestDTO.getAccessType());
            amapGenerateSignDTO.setAccessId(amapRestDTO.getAccessId());
            // The signing DTO gets the same app id, method, biz content, sign type and timestamp
            // that buildCommonParams later sends, so the server can rebuild the same signed
            // string.
            String sign = GenerateSignUtil.generateSign(amapGenerateSignDTO);

            // 构建请求参数
            Map<String, String> paramMap = buildCommonParams(amapRestDTO, sign);

            // 发送POST请求
            String response = sendPostRequest(amapRestDTO.getUrl(), paramMap);

            // 处理响应
            return processResponse(response);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "调用高德API失败", e);
            throw new AmapApiException("调用高德API失败", e);
        }
    }

    /**
     * 验证请求参数
     */
    private static void validateRequestParams(AmapRestDTO amapRestDTO) throws AmapApiException {
        if (amapRestDTO == null) {
            throw new AmapApiException("AmapRestDTO对象不能为空");
        }
        // These checks reject only null. Empty strings pass and are sent as they are.
        if (Objects.isNull(amapRestDTO.getAppId())) {
            throw new AmapApiException("app_id参数不能为空");
        }
        if (Objects.isNull(amapRestDTO.getMethod())) {
            throw new AmapApiException("method参数不能为空");
        }
        if (Objects.isNull(amapRestDTO.getUrl())) {
            throw new AmapApiException("url参数不能为空");
        }
        if (Objects.isNull(amapRestDTO.getBizContent())) {
            throw new AmapApiException("biz_content参数不能为空");
        }
        if (Objects.isNull(amapRestDTO.getSignType())) {
            throw new AmapApiException("signType参数不能为空");
        }
        if (Objects.isNull(amapRestDTO.getUtcTimestamp())) {
            throw new AmapApiException("时间戳参数不能为空");
        }
    }

    /**
     * 处理API响应
     */
    private static JSONObject processResponse(String response) {
        if (response != null && !response.isEmpty()) {
            // A non-JSON or non-object body makes parseObject throw. rest then wraps that as a
            // failed call.
            JSONObject respObj = JSONObject.parseObject(response);
            logger.log(Level.INFO, "高德API调用成功，返回结果: {0}", respObj.toJSONString());
            return respObj;
        } else {
            logger.log(Level.WARNING, "高德API调用返回空结果");
            return null;
        }
    }

    /**
     * 发送POST请求到高德API
     *
     * @param urlString API地址
     * @param params 请求参数
     * @return 响应内容
     */
    private static String sendPostRequest(String urlString, Map<String, String> params) throws AmapApiException {
        HttpURLConnection conn = null;
        try {
            // 构建POST数据
            StringBuilder postData = buildQueryString(params);

            // 获取HttpURLConnection
            conn = getHttpURLConnection(urlString, postData);

            // 获取响应
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success. Any other status, including other 2xx codes, throws
            // after the error body is logged.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // 读取错误流以获取更多信息
                String errorResponse = readResponse(conn.getErrorStream());
                logger.log(Level.SEVERE, "HTTP request failed with response code: {0}, error: {1}",
                        new Object[]{responseCode, errorResponse});
                throw new AmapApiException("HTTP request failed with response code: " + responseCode +
                        ", error: " + errorResponse);
            }

            // 读取成功响应
            return readResponse(conn.getInputStream());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "发送HTTP请求失败", e);
            throw new AmapApiException("发送HTTP请求失败", e);
        } finally {
            // disconnect runs in finally, so the connection is released on both success and
            // failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 构建查询字符串
     *
     * @param params 参数Map
     * @return 查询字符串
     * @throws Exception 编码异常
     */
    private static StringBuilder buildQueryString(Map<String, String> params) throws Exception {
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (postData.length() != 0) {
                postData.append('&');
            }
            // Keys and values are URL-encoded as UTF-8. Every value must be non-null, because
            // URLEncoder.encode does not accept null.
            postData.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8.name()));
            postData.append('=');
            postData.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8.name()));
        }
        return postData;
    }

    /**
     * 读取响应内容
     *
     * @param inputStream 输入流
     * @return 响应内容
     * @throws IOException 读取异常
     */
    private static String readResponse(InputStream inputStream) throws IOException {
        // getErrorStream can return null, for example when the server sent no body. This gives an
        // empty error text instead of an exception.
        if (inputStream == null) {
            return "";
        }
        
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                // Each line is trimmed and joined with no separator, so line breaks and leading or
                // trailing spaces inside the body are lost.
                response.append(responseLine.trim());
            }
            return response.toString();
        }
    }

    /**
     * 获取HTTP连接
     *
     * @param urlString API地址
     * @param postData POST数据
     * @return HTTP连接
     * @throws IOException IO异常
     */
    private static HttpURLConnection getHttpURLConnection(String urlString, StringBuilder postData) throws IOException {
        // The body is URL-encoded ASCII, so its UTF-8 byte count matches its character count and
        // Content-Length is correct.
        byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8);
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        conn.setDoOutput(true);
        conn.setConnectTimeout(AmapConstants.CONNECT_TIMEOUT);
        conn.setReadTimeout(AmapConstants.READ_TIMEOUT);
        
        // The body is written and the stream closed before returning, so getResponseCode in the
        // caller is what sends the request and reads the reply.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(postDataBytes);
        }
        
        return conn;
    }

    /**
     * 构建请求参数
     */
    private static Map<String, String> buildCommonParams(AmapRestDTO dto, String sign) {
        Map<String, String> paramMap = new HashMap<>();

        paramMap.put("biz_content", dto.getBizContent());
        paramMap.put("utc_timestamp", dto.getUtcTimestamp());
        paramMap.put("version", "1.0");
        paramMap.put("charset", "UTF-8");
        paramMap.put("method", dto.getMethod());
        paramMap.put("app_id", dto.getAppId());
        paramMap.put("sign_type", dto.getSignType());
        paramMap.put("sign", sign);

        // 可选参数
        if (dto.getAccessType() != null && !dto.getAccessType().isEmpty()) {
            paramMap.put("access_type", dto.getAccessType());
        }
        if (dto.getAccessId() != null && !dto.getAccessId().isEmpty()) {
            paramMap.put("access_id", dto.getAccessId());
        }
        // need_encrypt is added only when set, as "true". It is among the keys CheckSignUtil
        // leaves out of the signed string.
        if (dto.getNeedEncrypt()) {
            paramMap.put("need_encrypt", String.valueOf(dto.getNeedEncrypt()));
        }

        return paramMap;
    }
}
