package com.amap.mp.sdk.util;

import com.alibaba.fastjson.JSONObject;
import com.amap.mp.sdk.common.AmapConstants;
import com.amap.mp.sdk.dto.AmapRestDTO;
import com.amap.mp.sdk.exception.AmapApiException;

/**
 * HMAC-SHA256签名调用高德API示例
 * 参数：API的URL地址，Base64编码的appSecret
 *
 */
public class AmapRestHMACExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("参数: <API的URL地址> <Base64编码的appSecret>");
            return;
        }
        try {
            // 创建API请求DTO
            AmapRestDTO restDTO = new AmapRestDTO();
            restDTO.setUrl(args[0]);
            restDTO.setAppId("your_app_id");
            restDTO.setMethod("your_method");
            restDTO.setBizContent("{\"key\":\"value\"}");
            restDTO.setSignType(AmapConstants.SIGN_TYPE_HMAC_SHA256);
            restDTO.setSecret(args[1]);

            // 调用API，签名与时间戳由rest生成
            JSONObject response = CpToAmapUtil.rest(restDTO);

            System.out.println("API返回结果: " + response);
        } catch (AmapApiException e) {
            System.err.println("调用API失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
