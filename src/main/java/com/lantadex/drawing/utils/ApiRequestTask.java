/*
 * Sends one API request over HTTPS on a background thread and reports the outcome to
 * ApiRequestQueue under the request's name. runRequest goes through sendWithRetry, which calls
 * doHttpRequest. It retries once after a handshake failure, and on an expired or missing token it
 * refreshes the session tokens and sends again. doHttpRequest returns either the response body or
 * a marker string such as "NoConnectionError". postResult turns that string into a JSONObject or
 * an AppError on a new thread. The tokens live in UserManager's session, which refreshToken
 * updates and the accessToken header reads.
 */
package com.lantadex.drawing.utils;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;

import com.lantadex.drawing.api.ApiRequestQueue;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.dao.Session;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.net.RefreshTokenResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestTask extends AsyncTask{

    static final String TAG = ApiRequestTask.class.getCanonicalName();
    /**
     * The request to send, set once by the constructor and read both in doInBackground and inside
     * the thread that postResult starts.
     */
    ApiRequest request = null;

    /**
     * The cast needs the caller to pass a Void array to execute; its contents are ignored.
     */
    protected Object doInBackground(Object[] params){
        return this.runRequest((Void[]) params);
    }

    /**
     * Runs on the main thread once doInBackground returns, with the body or marker string it
     * produced.
     */
    protected void onPostExecute(Object result){
        this.postResult((String)result);
    }

    public ApiRequestTask(ApiRequest request){
        this.request = request;
    }

    protected String runRequest(Void... params){
        return sendWithRetry(this.request);
    }

    /**
     * Starts a separate thread so the JSON parsing and the queue callback run off the main thread.
     */
    protected void postResult(final String result){
        new Thread(new Runnable() {

            @Override
            public void run() {
                Object object = null;
                AppError error;
                // Marker strings map to AppErrors with code -2000; anything else is parsed as
                // JSON, so a marker with no case here, such as "ParseResponseError", fails to
                // parse and becomes a malformed JSON error.
                switch (result){
                    case "NoConnectionError":
                        error = new AppError(-2000, ErrorCode.ApiErrorCodeNoConnection);
                        break;
                    case "InvalidResponseCodeError":
                        error = new AppError(-2000, ErrorCode.ApiErrorCodeInvalidResponseCode);
                        break;
                    case "NoStandardResponseCodeError":
                        error = new AppError(-2000, ErrorCode.ApiErrorCodeNoStandardResponseCode);
                        break;
                    case "GenericConnectionError":
                        AppboyParentActivity.logEvent(CiaoApplication.getAppContext(), "Invalid_Server_Response_Event");
                        error = new AppError(-2000, ErrorCode.ApiErrorCodeConnectionFail);
                        break;
                    default:
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            AppUtils.debugLog(ApiRequestTask.TAG, "JSON: " + jsonObject.toString());
                            object = jsonObject;
                            error = null;
                        }
                        catch(JSONException e){
                            error = new AppError(-2000, ErrorCode.ApiErrorCodeMalformedJsonResponse);
                        }
                        break;

                }
                // Exactly one of object and error is non-null: the parsed JSON on success, the
                // AppError otherwise.
                ApiRequestQueue.getInstance().callApi(request.getName(), (JSONObject)object, error);
            }
        }).start();
    }

    // Retries once after a failed handshake and repeats the request after refreshing an expired or missing token
    private String sendWithRetry(ApiRequest apiRequest){
        String result = doHttpRequest(apiRequest);
        if (result.equals("SSLHandshakeError"))
            result = doHttpRequest(apiRequest);
        // Only the no-network and generic-failure markers skip the token check; every other
        // result, including a normal body, is parsed to read its status code.
        if (!result.equals("NoConnectionError") && !result.equals("GenericConnectionError")){
            try{
                JSONObject jsonObject = new JSONObject(result);
                ServerResponseMapper responseMapper = new ServerResponseMapper(jsonObject);
                // Both token errors get a refresh; when it succeeds the request is sent again
                // through this method, so its handshake retry and token check apply once more.
                if ((responseMapper.getStatusCode() == ErrorCode.StatusErrorCodeTokenExpired.getValue()) || (responseMapper.getStatusCode() == ErrorCode.StatusErrorCodeTokenNotFound.getValue())){
                    if (refreshToken()){
                        result = sendWithRetry(apiRequest);
                    } else{
                        // A failed refresh logs the user out locally and reports a connection
                        // failure instead of the server's token error.
                        UserManager.getInstance().performLocalLogout(null);
                        result = "GenericConnectionError";
                    }
                }
            } catch (Exception e){
                // Any result that is not JSON, such as "InvalidResponseCodeError" or a second
                // "SSLHandshakeError", is replaced by "ParseResponseError" here.
                result = "ParseResponseError";
            }
        }
        return result;
    }

    private String doHttpRequest(ApiRequest apiRequest){
        // Checks connectivity before opening anything, so an offline device gets
        // "NoConnectionError" without a connection attempt.
        if (AppUtils.isNetworkAvailable()){
            StringBuilder stringBuilder = new StringBuilder("");
            AppUtils.debugLog(TAG, String.format("API_%s_REQUEST (%s)",
                    new Object[]{apiRequest.getPath().toUpperCase(), ApiRequest.methodToString(apiRequest.getMethod())}));
            try{
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection)new URL(ApiRequestQueue.getInstance().buildUrl(apiRequest.getPath())).openConnection();
                httpsURLConnection.setHostnameVerifier(new ApiHostnameVerifier(this));
                httpsURLConnection.setDoInput(true);
                // GET and DELETE send no body; every other method enables output so the params can
                // be written below.
                switch (apiRequest.getMethod()){
                    case REQUEST_METHOD_GET:
                    case REQUEST_METHOD_DELETE:
                        break;
                    default:
                        httpsURLConnection.setDoOutput(true);
                }
                httpsURLConnection.setUseCaches(false);
                // Only the connect phase is bounded, at 15000 ms.
                httpsURLConnection.setConnectTimeout(15000);
                httpsURLConnection.setRequestProperty("Accept", "application/json");
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                httpsURLConnection.setRequestProperty("deviceType", "Android");
                httpsURLConnection.setRequestProperty("deviceId", AppUtils.getAndroidId());
                httpsURLConnection.setRequestProperty("deviceOs", Build.VERSION.RELEASE);
                httpsURLConnection.setRequestProperty("appVersion", AppUtils.getAppVersion());
                httpsURLConnection.setRequestProperty("userLanguage", AppUtils.getLanguage2());
                // The "accessToken" header only marks where the current session's token goes, and
                // its own value is not sent.
                if (apiRequest.getHeaders() != null)
                    for (String key : apiRequest.getHeaders().keySet()) {
                        if (key.equals("accessToken")) {
                            String accessToken = UserManager.getInstance().getSessionForUser(UserManager.getInstance().getUserId()).getAccessToken();
                            httpsURLConnection.setRequestProperty(key, accessToken);
                        } else {
                            httpsURLConnection.setRequestProperty(key, (String) apiRequest.getHeaders().get(key));
                        }
                    }
                // The method has to be set before getOutputStream or getInputStream opens the
                // connection, since HttpURLConnection rejects changes once connected.
                httpsURLConnection.setRequestMethod(ApiRequest.methodToString(apiRequest.getMethod()));
                // The map from getParams is written as the JSON request body.
                if (apiRequest.getParams() != null){
                    JSONObject body = toJson(apiRequest.getParams());
                    OutputStreamWriter writer = new OutputStreamWriter(httpsURLConnection.getOutputStream());
                    writer.write(body.toString());
                    writer.close();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                // Only status 200 counts as success; getResponseCode returns -1 when the reply is
                // not valid HTTP, which gets its own marker.
                if (httpsURLConnection.getResponseCode() != 200){
                    if (httpsURLConnection.getResponseCode() == -1){
                        httpsURLConnection.disconnect();
                        return "InvalidResponseCodeError";
                    }
                    httpsURLConnection.disconnect();
                    return "NoStandardResponseCodeError";
                }
                AppUtils.debugLog(TAG, String.format("API_%s_RESPONSE (%s):\n", new Object[]{apiRequest.getPath().toUpperCase(), ApiRequest.methodToString(apiRequest.getMethod())}));
                // Each line is appended with a trailing newline, so a one-line body "{}" comes
                // back as "{}\n".
                for (String line = reader.readLine(); line != null; line = reader.readLine()){
                    stringBuilder.append(line);
                    stringBuilder.append('\n');
                }
                reader.close();
                httpsURLConnection.disconnect();
            }
            catch (SSLHandshakeException e){
                // Installs the bundled certificate before returning the marker, so the caller's
                // single retry opens its connection with the new default socket factory.
                installCertificate();
                return "SSLHandshakeError";
            }
            catch(Exception e){
                e.printStackTrace();
                return "GenericConnectionError";
            }
            return stringBuilder.toString();
        }
        return "NoConnectionError";
    }

    /**
     * Returns true only when the refresh call answers with StatusErrorCodeOk and the new tokens
     * are saved; a missing session, any marker string or a parse failure gives false.
     */
    private Boolean refreshToken(){
        HashMap hashMap = new HashMap();
        Session session = UserManager.getInstance().getSessionForUser(UserManager.getInstance().getUserId());
        if (session == null)
            return false;
        hashMap.put("refresh_token", session.getRefreshToken());
        ApiRequest apiRequest = new ApiRequest("refreshToken", "authorization/refresh", HttpMethod.REQUEST_METHOD_POST, null, hashMap, 0, null);
        String responseString = doHttpRequest(apiRequest);
        // Same single handshake retry as sendWithRetry but with no token check, so a refresh never
        // triggers another refresh.
        if (responseString.equals("SSLHandshakeError"))
            responseString = doHttpRequest(apiRequest);
        if (!responseString.equals("NoConnectionError") && !responseString.equals("GenericConnectionError")){
            try{
                JSONObject jsonObject = new JSONObject(responseString);
                AppUtils.debugLog(TAG, "API_" + "authorization/refresh".toUpperCase() + "_RESPONSE");
                RefreshTokenResponseMapper refreshTokenResponseMapper = new RefreshTokenResponseMapper(jsonObject);
                if (refreshTokenResponseMapper.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()){
                    UserManager.getInstance().saveTokens(refreshTokenResponseMapper.getSession());
                    return true;
                }
            }
            catch(Exception e){
                return false;
            }
        }
        return false;
    }

    /**
     * Serializes the param map through JSONObject's Map constructor; it becomes the request body.
     */
    private JSONObject toJson(Map params){
        return new JSONObject(params);
    }

    // Loads the bundled certificate into a key store and installs a TLS context trusting it as the
    // default for HttpsURLConnection, so the retry after a failed handshake (and the AWS SDK) trust it
    private void installCertificate(){
        try{

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream inputStream = new BufferedInputStream(CiaoApplication.getAppContext().getAssets().open("Certificate.cer", AssetManager.ACCESS_STREAMING));
            Certificate certificate;
            try{
                certificate = certificateFactory.generateCertificate(inputStream);
                System.out.println("ca=" + ((X509Certificate)certificate).getSubjectDN());
            } finally{
                inputStream.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A key store must be loaded before use; loading with null creates it empty, so the
            // bundled certificate is its only entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust comes from this store alone, so connections using the resulting factory accept
            // only chains leading to the bundled certificate.
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            // The factory becomes the process-wide default for every HttpsURLConnection opened
            // after this call, not just this task's.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException | KeyManagementException e){
            e.printStackTrace();
        }

    }
}
