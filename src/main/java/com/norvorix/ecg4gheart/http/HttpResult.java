/*
 * The reply shape that every Observable endpoint decodes into; resultData is untyped, so each
 * caller converts it itself.
 */
package com.norvorix.ecg4gheart.http;

/**
 * 接口返回的统一结构
 */
public class HttpResult {
    public String resultCode;
    public Object resultData;
    public String resultMsg;
}
