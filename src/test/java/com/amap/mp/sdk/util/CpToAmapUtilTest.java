package com.amap.mp.sdk.util;

import com.alibaba.fastjson.JSONObject;
import com.amap.mp.sdk.common.AmapConstants;
import com.amap.mp.sdk.dto.AmapRestDTO;
import com.amap.mp.sdk.exception.AmapApiException;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CpToAmapUtilTest {

    private HttpServer server;
    private final Map<String, String> posted = new TreeMap<>();
    private int status = 200;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gateway", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                posted.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            byte[] answer = "{\"code\":\"10000\",\n  \"app_id\":\"app1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private AmapRestDTO restDTO() {
        AmapRestDTO dto = new AmapRestDTO();
        dto.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/gateway");
        dto.setAppId("app1");
        dto.setMethod("amap.test.query");
        dto.setBizContent("{\"name\":\"a b&c\"}");
        dto.setSignType(AmapConstants.SIGN_TYPE_HMAC_SHA256);
        dto.setSecret(GenerateSignUtilTest.SECRET);
        dto.setAccessType("isv");
        dto.setAccessId("isv1");
        dto.setNeedEncrypt(true);
        return dto;
    }

    @Test
    void restPostsSignedFormAndReturnsJson() throws Exception {
        AmapRestDTO dto = restDTO();
        JSONObject answer = CpToAmapUtil.rest(dto);

        assertEquals("10000", answer.getString("code"));
        assertEquals("app1", answer.getString("app_id"));
        assertEquals(new HashSet<>(Arrays.asList("access_id", "access_type", "app_id", "biz_content",
                "charset", "method", "need_encrypt", "sign", "sign_type", "utc_timestamp", "version")), posted.keySet());
        assertEquals("{\"name\":\"a b&c\"}", posted.get("biz_content"));
        assertEquals(dto.getUtcTimestamp(), posted.get("utc_timestamp"));
        assertEquals("true", posted.get("need_encrypt"));
        assertEquals(GenerateSignUtilTest.hmac(SignatureUtil.getSignCheckContent(posted)), posted.get("sign"));
    }

    @Test
    void failedCallsThrowApiException() {
        status = 401;
        assertThrows(AmapApiException.class, () -> CpToAmapUtil.rest(restDTO()));
        assertThrows(AmapApiException.class, () -> CpToAmapUtil.rest(null));
    }
}
