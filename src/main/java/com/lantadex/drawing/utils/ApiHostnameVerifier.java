/*
 * Accepts or rejects a TLS host name by handing the name and session to HttpsURLConnection's
 * default verifier, so it gives the platform's answer.
 */
package com.lantadex.drawing.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class ApiHostnameVerifier implements HostnameVerifier{

    final ApiRequestTask task;

    ApiHostnameVerifier(ApiRequestTask task){
        this.task = task;
    }

    public boolean verify(String hostname, SSLSession session){
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
