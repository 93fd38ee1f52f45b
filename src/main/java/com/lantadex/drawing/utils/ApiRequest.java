/*
 * Bundles everything needed to issue one API call: a name, a path, the HTTP method, header and
 * parameter maps, a queue type and the callback for the result. All fields are set once by the
 * constructor and only read afterwards, and the maps are stored as given, so later changes by the
 * caller show through.
 */
package com.lantadex.drawing.utils;

import java.util.Map;

/**
 * Api request class
 */
public class ApiRequest {

    private String name;
    private String path;
    private Map<String, Object> headers;
    private Map<String, Object> params;
    private int queueType;
    private HttpMethod method;
    private ApiResultCallback callback;

    public ApiRequest(String name, String path, HttpMethod method, Map<String, Object> headers,
                      Map<String, Object> params, int queueType, ApiResultCallback callback) {
        this.name = name;
        this.path = path;
        this.method = method;
        this.params = params;
        this.headers = headers;
        this.queueType = queueType;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }
    public String getPath() {
        return path;
    }
    public Map<String, Object> getParams() {
        return params;
    }
    public Map<String, Object> getHeaders() {
        return headers;
    }
    public int getQueueType() {
        return queueType;
    }
    public HttpMethod getMethod() {
        return method;
    }
    public ApiResultCallback getCallback() {
        return callback;
    }

    /**
     * Maps each HttpMethod constant to its verb text; the default branch yields POST, and a null
     * method throws NullPointerException from the switch.
     */
    public static String methodToString(HttpMethod method) {
        String methodName;
        switch (method) {
            case REQUEST_METHOD_DELETE:
                methodName = "DELETE";
                break;
            case REQUEST_METHOD_PUT:
                methodName = "PUT";
                break;
            case REQUEST_METHOD_GET:
                methodName = "GET";
                break;
            case REQUEST_METHOD_POST:
                methodName = "POST";
                break;
            default:
                methodName = "POST";
        }
        return methodName;
    }
}
