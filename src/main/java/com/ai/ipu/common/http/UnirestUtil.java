package com.ai.ipu.common.http;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.GetRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.RequestBodyEntity;
import org.apache.http.HttpHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * HttpClient util
 * 
 */
public class UnirestUtil {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(UnirestUtil.class);

    /**
     * Milliseconds. Only restoreDefaultTimeout() reads these; setDefaultTimeout() changes them.
     */
    private static long defaultConnTimeout = 5000;

    private static long defaultReadTimeout = 60000;

    /**
     * 通过POST方法获取请求对象RequestBodyEntity
     *
     * @param url
     * @param headers 头信息
     * @param body 大字段数据
     * @return
     */
    private static RequestBodyEntity getUnirestRequest(String url, Map<String, String> headers, String body) {
        RequestBodyEntity request = Unirest.post(url).headers(headers).body(body);
        return request;
    }

    /**
     * 通过POST方法获取请求对象HttpRequestWithBody
     *
     * @param url
     * @param param
     * @param headers
     * @return
     */
    private static HttpRequestWithBody getUnirestRequest(String url, Map<String, Object> param, Map<String, String> headers) {
        HttpRequestWithBody request = Unirest.post(url);
        // 设置头信息
        if (headers != null) {
            request.headers(headers);
        }
        // 设置参数
        if (param != null && param.size() > 0) {
            // Empty or null parameter maps are skipped, so no fields are added to the request.
            request.fields(param);
        }
        return request;
    }

    /**
     * 通过post方式以参数、头的方式提交请求，并返回指定的HTTP返回信息
     * 
     * @param url 请求地址
     * @param param 请求参数
     * @param headers 头信息
     * @return String
     */
    public static String requestByPost(String url, Map<String, Object> param, Map<String, String> headers) throws UnirestException {
        HttpRequestWithBody request = getUnirestRequest(url, param, headers);
        HttpResponse<String> response = request.asString();
        return response.getBody();
    }

    /**
     * 通过post方式以参数形式提交请求，并返回指定的HTTP返回信息
     * 
     * @param url 请求地址
     * @param param 请求参数
     * @return
     */
    public static String requestByPost(String url, Map<String, Object> param) throws UnirestException {
        return requestByPost(url, param, null);
    }

    /**
     * 通过Post方法发送文本信息，返回文本信息
     *
     * @param url 请求地址
     * @param headers 头信息
     * @param body 大字段数据
     * @return
     * @throws UnirestException
     */
    public static String requestByPost(String url, Map<String, String> headers, String body) throws UnirestException {
        RequestBodyEntity request = getUnirestRequest(url, headers, body);
        HttpResponse<String> response = request.asString();
        return response.getBody();
    }

    /**
     * 通过post方式以参数形式提交请求，异步获取请求结果
     * 
     * @param url 请求地址
     * @param param 请求参数
     * @param callback 异步回调接口
     */
    public static void requestByPostAsync(String url, Map<String, Object> param, Callback<String> callback, Map<String, String> headers) {
        HttpRequestWithBody request = getUnirestRequest(url, param, headers);
        // Returns at once; the response or failure is delivered only through the callback.
        request.asStringAsync(callback);
    }

    /**
     * 通过post方式以参数形式提交请求，异步获取请求结果
     * 
     * @param url 请求地址
     * @param param 请求参数
     * @param callback 异步回调接口
     */
    public static void requestByPostAsync(String url, Map<String, Object> param, Callback<String> callback) {
        // No headers are added beyond the global defaults.
        requestByPostAsync(url, param, callback, null);
    }

    /**
     * 通过post提交下载文件请求，返回InputStream流
     * 
     * @param url 请求地址
     * @param param 请求参数
     * @return InputStream
     */
    public static InputStream downloadByPost(String url, Map<String, Object> param, Map<String, String> headers) throws UnirestException {
        HttpRequestWithBody request = getUnirestRequest(url, param, headers);
        HttpResponse<InputStream> response = request.asBinary();
        // The stream is handed back unclosed; the caller must close it.
        return response.getRawBody();
    }

    /**
     * 通过post提交下载文件请求，返回InputStream流
     * 
     * @param url 请求地址
     * @param param 请求参数
     * @return InputStream
     */
    public static InputStream downloadByPost(String url, Map<String, Object> param) throws UnirestException {
        return downloadByPost(url, param, null);
    }

    /**
     * 通过post提交文件上传请求
     * 
     * @param url 服务地址
     * @param param 请求参数
     * @return String 服务端返回信息
     */
    public static String uploadByPost(String url, Map<String, Object> param, Map<String, String> headers) throws UnirestException {
        HttpRequestWithBody request = getUnirestRequest(url, param, headers);
        HttpResponse<String> response = request.asString();
        return response.getBody();
    }

    /**
     * 通过post提交文件上传请求
     * 
     * @param url 服务地址
     * @param param 请求参数
     * @return String 服务端返回信息
     */
    public static String uploadByPost(String url, Map<String, Object> param) throws UnirestException {
        return uploadByPost(url, param, null);
    }

    /**
     * Set Timeouts
     * 
     * @param connTimeout Milliseconds
     * @param readTimeout Milliseconds
     */
    public static void setTimeout(long connTimeout, long readTimeout) {
        // Unirest timeouts are global, so this affects every later request in the process. The
        // stored defaults stay unchanged, so restoreDefaultTimeout() can undo it.
        Unirest.setTimeouts(connTimeout, readTimeout);
    }

    /**
     * 设置默认超时时间（初始为ConnTimeout 5秒，ReadTimeout 60秒）
     *
     * @param connTimeout
     * @param readTimeout
     */
    public static void setDefaultTimeout(long connTimeout, long readTimeout) {
        // The values are stored before being applied so that restoreDefaultTimeout() returns to
        // them rather than to the initial 5000/60000 ms.
        defaultConnTimeout = connTimeout;
        defaultReadTimeout = readTimeout;
        Unirest.setTimeouts(connTimeout, readTimeout);
    }

    /**
     * 还原默认的超时时间
     */
    public static void restoreDefaultTimeout() {
        Unirest.setTimeouts(defaultConnTimeout, defaultReadTimeout);
    }

    /**
     * Set Proxy: later requests go through this HTTP proxy
     * 
     * @param host Proxy host
     * @param port Proxy port
     */
    @NonJavaDoc
    public static void setProxy(String host, int port) {
        Unirest.setProxy(new HttpHost(host, port));
    }

    /**
     * Set Default Headers key, value
     * 
     * @param headers headers to set
     */
    public static void setHeaders(Map<String, String> headers) {
        // Default headers are global and sent with every later request until clearHeaders() is
        // called. A null map throws NullPointerException.
        for (String key : headers.keySet())
            Unirest.setDefaultHeader(key, headers.get(key));
    }

    /**
     * Clear Default Headers
     */
    public static void clearHeaders() {
        Unirest.clearDefaultHeaders();
    }

    /**
     * 通过GET方式请求
     * 
     * @param url 地址
     * @param param 请求参数
     * @param headers
     * @return
     */
    private static GetRequest getUnirestGetRequest(String url, Map<String, Object> param, Map<String, String> headers) {

        GetRequest request = Unirest.get(url);
        // 设置头信息
        if (headers != null) {
            request.headers(headers);
        }
        // 设置参数
        if (param != null && param.size() > 0) {
			request.queryString(param);
        }
        return request;
    }

    /**
     * 通过GET请求获取String
     * 
     * @param url 地址
     * @param param 请求参数
     * @param headers
     * @return
     */
    public static String requestByGet(String url, Map<String, Object> param, Map<String, String> headers) throws UnirestException {
        // Starts as null so the finally block can tell whether a stream was ever obtained.
        InputStream in = null;
        String resultStr = null;
        try {
            in = requestStreamByGet(url, param, headers);
            // The body is always decoded as UTF-8, whatever charset the response declares.
            resultStr = new String(getBytes(in), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage());
        } catch (IOException e) {
            log.error(e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
        // Null when reading or decoding failed; that failure is only logged. A UnirestException
        // from the request itself is still thrown, after the finally block.
        return resultStr;
    }

    /**
     * 通过GET请求获取String
     * 
     * @param url 地址
     * @param param 请求参数
     * @return
     */
    public static String requestByGet(String url, Map<String, Object> param) throws UnirestException {
        return requestByGet(url, param, null);
    }

    /**
     * 通过GET请求获取InputStream
     * 
     * @param url 地址
     * @param param 请求参数
     * @param headers
     * @return
     */
    public static InputStream requestStreamByGet(String url, Map<String, Object> param, Map<String, String> headers) throws UnirestException {
        GetRequest request = getUnirestGetRequest(url, param, headers);

        // 获得响应对象
        HttpResponse<String> response = request.asString();

        return response.getRawBody();
    }

    /**
     * 通过GET请求获取InputStream
     * 
     * @param url 地址
     * @param param 请求参数
     * @return
     */
    public static InputStream requestStreamByGet(String url, Map<String, Object> param) throws UnirestException {
        return requestStreamByGet(url, param, null);
    }

    /**
     * Reads all bytes of the given stream
     * 
     * @param is
     * @return
     * @throws IOException
     */
    private static byte[] getBytes(InputStream is) throws IOException {
        byte[] buf;
        int size = 1024;
        // For a ByteArrayInputStream, available() is exactly the number of unread bytes, so a
        // single read of that size takes everything. For example, 300 remaining bytes give a
        // 300-byte array.
        if (is instanceof ByteArrayInputStream) {
            // 获得是ByteArrayInputStream的长度，已确定读取的长度
            size = is.available();
            buf = new byte[size];
            is.read(buf, 0, size);
        } else {
            // 如果是FileInputStream等则不能获取长度，需要使用输出流动态获取
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            int len = 0;
            // Reads in 1024-byte chunks until -1. Only len bytes are written because the last read
            // usually fills the buffer only partly.
            while ((len = is.read(buf, 0, size)) != -1) {
                bos.write(buf, 0, len);
            }
            buf = bos.toByteArray();
        }
        return buf;
    }
}
