/*
 * Builds authenticated, signed OkHttp requests for GET, POST and PUT. Each call takes one
 * millisecond timestamp, signs the URL with it, loads a bearer token from stored user data, and
 * passes the same timestamp to getRequestHeaders. That method adds device headers and two
 * signatures built from the path, the body and the client secret. GET and PUT are enqueued and
 * forward to the caller's callback; POST executes synchronously and returns the Response, which
 * the caller must close. Each call builds a new client.
 */
package com.mellavia.helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import bc.PunchhApp;

import com.mellavia.R;

import ec.PreferenceHelper;

import fc.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpServiceInteractor {
    /**
     * Media type of the JSON bodies sent by POST and PUT.
     */
    public MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    Context context;

    public HttpServiceInteractor(Context context) {
        this.context = context;
    }

    /**
     * Stored user data may be plain JSON or encrypted. Either way the token comes from
     * getTokenFromUserData, and null is returned when nothing can be read.
     */
    private String getAuthToken() {
        String loadedData = PreferenceHelper.getInstance(context).getString("userData");
        // Empty stored data goes straight to the parser, whose failure yields null.
        if (TextUtils.isEmpty(loadedData))
            return getTokenFromUserData(loadedData);
        if (StringUtils.isValidJson(loadedData)) {
            return getTokenFromUserData(loadedData);
        } else {
            try {
                // The key is stored Base64-encoded and is decoded before decrypting.
                String base64Key = PreferenceHelper.getInstance(context).getString("SECURE_RANDOM_ID");
                byte[] securedKey = Base64.decode(base64Key, Base64.DEFAULT);
                ec.EncryptDecrypt encryptDecrypt = new ec.EncryptDecrypt(context);
                String plainText = encryptDecrypt.decrypt(loadedData, securedKey);
                return getTokenFromUserData(plainText);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Expects an auth_token object holding a token field, and prefixes the token with Bearer. A
     * missing key or bad JSON returns null, and the request then goes out without an Authorization
     * header.
     */
    private String getTokenFromUserData(String loadedData) {
        try {
            JSONObject obj = new JSONObject(loadedData);
            JSONObject authTokenObj = obj.getJSONObject("auth_token");
            String authToken = authTokenObj.getString("token");
            return "Bearer " + authToken;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Header names come from string resources; values come from the build, the device and the
     * locale. Returns null if any step throws.
     */
    private Headers getRequestHeaders(String token, String xPchDatestamp, URL url, String data) {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(context.getString(R.string.API_HEADER_KEY_build), "" + StringUtils.getBuildNumber(context));
            headers.put(context.getString(R.string.API_HEADER_KEY_version), StringUtils.getVersionName(context));
            // The API version header is sent only when the configured version differs from its
            // checker value.
            if (!context.getString(R.string.API_HEADER_version).equals(context.getString(R.string.API_HEADER_CHECKER_version))) {
                headers.put(context.getString(R.string.API_HEADER_KEY_api_version), context.getString(R.string.API_HEADER_version));
            }
            headers.put(context.getString(R.string.API_HEADER_KEY_model), Build.MANUFACTURER + " " + Build.MODEL);
            // The device id header is added only when the id is non-empty.
            if (!TextUtils.isEmpty(fc.DeviceUtils.getDeviceId(context))) {
                headers.put(context.getString(R.string.API_HEADER_KEY_device_id), fc.DeviceUtils.getDeviceId(context));
            }
            headers.put(context.getString(R.string.API_HEADER_KEY_os), "Android " + Build.VERSION.RELEASE);
            headers.put(context.getString(R.string.API_HEADER_KEY_user_agent), StringUtils.getUserAgent(context));

            Locale current = context.getResources().getConfiguration().locale;
            // Locale's string form looks like en_US.
            headers.put(context.getString(R.string.API_HEADER_KEY_accept_language), current + "");

            // A null or blank token leaves out the Authorization header.
            if (token != null && token.trim().length() != 0)
                headers.put("Authorization", token);

            headers.put("Content-Type", "application/json; utf-8");
            headers.put("Accept", "application/json");
            // The digest covers the signed form of the URL path, made with the same timestamp,
            // plus the body. A GET passes null data, which is signed as an empty body.
            String path = StringUtils.getSignedUrl(url.getPath(), xPchDatestamp, PunchhApp.getInstance().getClientKey());
            if (TextUtils.isEmpty(data)) {
                data = "";
            }
            String signedData = StringUtils.getDigest(path, data, PunchhApp.getInstance().getClientSecret());
            headers.put("x-pch-digest", signedData);
            // The hash is SHA-256 over the client secret followed by the same timestamp used for
            // the URL and the digest.
            headers.put("x-pch-hash", StringUtils.sha256(PunchhApp.getInstance().getClientSecret() + xPchDatestamp));
            return Headers.of(headers);
        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug())
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    public void getJSONObjectRequest(String urlStr, Callback callback) {
        // The timestamp is taken once so that the signed URL and the headers carry the same value.
        String xPchDatestamp = String.valueOf(System.currentTimeMillis());
        urlStr = StringUtils.getSignedUrl(urlStr, xPchDatestamp, PunchhApp.getInstance().getClientKey());
        String token = getAuthToken();
        // Timeouts are 120 seconds each for GET and PUT, and 60 seconds for POST.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();

        try {
            URL url = new URL(urlStr);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .headers(getRequestHeaders(token, xPchDatestamp, url, null))
                    .build();

            // The response is passed through unchanged; the caller owns it and must close it.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    callback.onResponse(call, response);
                }
            });
        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug())
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            // Errors before enqueueing, such as a malformed URL, reach the caller as onFailure
            // with a null call and a null exception.
            callback.onFailure(null, null);
        }
    }

    public Response postJSONObjectRequest(String urlStr, JSONObject jsonObject) {
        String xPchDatestamp = String.valueOf(System.currentTimeMillis());
        urlStr = StringUtils.getSignedUrl(urlStr, xPchDatestamp, PunchhApp.getInstance().getClientKey());
        String token = getAuthToken();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        try {
            URL url = new URL(urlStr);
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .headers(getRequestHeaders(token, xPchDatestamp, url, jsonObject.toString()))
                    .build();
            // execute blocks, so this must run off the main thread. On Android, a network call on
            // the main thread throws; that is caught here and null is returned.
            return client.newCall(request).execute();
        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug())
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
        }
        // Null means the request could not be built or sent.
        return null;
    }

    // Add put request
    public void putJSONObjectRequest(String urlStr, JSONObject jsonObject, Callback callback) {
        String xPchDatestamp = String.valueOf(System.currentTimeMillis());
        urlStr = StringUtils.getSignedUrl(urlStr, xPchDatestamp, PunchhApp.getInstance().getClientKey());
        String token = getAuthToken();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();

        try {
            URL url = new URL(urlStr);
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .headers(getRequestHeaders(token, xPchDatestamp, url, jsonObject.toString()))
                    .build();
            // Same forwarding as the GET path; the callback runs on OkHttp's background thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    callback.onResponse(call, response);
                }
            });
        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug())
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            callback.onFailure(null, null);
        }
    }
}
