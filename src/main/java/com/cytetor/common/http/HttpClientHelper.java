/*
 * Sends a plain GET to a URL and returns the body read as UTF-8, failing on any status other than
 * 200.
 */
package com.cytetor.common.http;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;

import org.springframework.util.StreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP请求工具
 */
public class HttpClientHelper {

    /**
     * @param url 请求地址
     * @return 以UTF-8读取的响应内容
     */
    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request. The status is checked before the body is read, so a
        // non-200 answer such as 404 raises a UnifyException that names the URL and the status.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "请求URL[" + url + "]失败,状态码[" + status + "]");
        }
        try (InputStream in = connection.getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }
}
