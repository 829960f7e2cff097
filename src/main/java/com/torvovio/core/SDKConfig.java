package com.torvovio.core;

/**
 * SDK配置
 */
public class SDKConfig {

    /** 签名类型，作为请求头 signType 发送 */
    public static String signType = "RSA";

}
