/*
 * The four HTTP verbs a request can use; ApiRequest.methodToString names each one.
 */
package com.lantadex.drawing.utils;

/**
 * HTTP request methods
 */
public enum HttpMethod {
    REQUEST_METHOD_POST, REQUEST_METHOD_PUT, REQUEST_METHOD_GET, REQUEST_METHOD_DELETE
}
