/*
 * An OkHttp interceptor that adds the common headers a, c, p, v and t, the stored token and
 * userId, and a signature header s to each request. The signature is computed from those same
 * values plus the request's form fields or query parameters. The timestamp is taken once and
 * passed to buildSignature so that header and signature agree. If anything in the try block
 * throws, the request is sent on unchanged.
 */
package com.kk.kkpicbook.api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.kk.kkpicbook.App;
import com.kk.kkpicbook.ChannelManager;
import com.kk.kkpicbook.util.SettingsStore;

import com.kk.kkpicbook.library.util.SignUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求签名拦截器
 */
public class RequestSignInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // 加入签名逻辑
        try {
            long timestamp = System.currentTimeMillis();
            final Request.Builder requestBuilder = request.newBuilder();

            // 公共字段
            requestBuilder.addHeader("a", "5")
                    .addHeader("c", String.valueOf(ChannelManager.getChannel()))
                    .addHeader("p", "2")
                    .addHeader("v", getAppVersion())
                    .addHeader("t", String.valueOf(timestamp));

            // Requests whose URL contains user/regist get neither token nor userId. buildSignature
            // applies the same test so that the signed set matches the headers.
            if (!request.url().toString().contains("user/regist")
                    && !TextUtils.isEmpty(SettingsStore.getInstance().getToken())) {
                requestBuilder.addHeader("token", SettingsStore.getInstance().getToken());
            }
            // header中加入userId这个参数
            if (!request.url().toString().contains("user/regist")) {
                requestBuilder.addHeader("userId", String.valueOf(SettingsStore.getInstance().getUserId()));
            }

            // 摘要
            requestBuilder.addHeader("s", buildSignature(request, timestamp));
            return chain.proceed(requestBuilder.build());
        } catch (Exception e) {
            return chain.proceed(request);
        }
    }

    /**
     * 取出当前app版本号
     *
     * @return 返回版本号
     */
    private String getAppVersion() {
        // Returns an empty string if the package lookup fails. It runs twice per request, once for
        // the header and once for the signature.
        String versionName = "";

        try {
            PackageManager manager = App.getInstance().getPackageManager();
            PackageInfo info = manager.getPackageInfo(App.getInstance().getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 生成摘要
     */
    private String buildSignature(Request request, long timestamp) {
        Map<String, String> signMap = new HashMap<>();
        signMap.put("a", "5");
        signMap.put("c", String.valueOf(ChannelManager.getChannel()));
        signMap.put("p", "2");
        signMap.put("v", getAppVersion());
        signMap.put("t", String.valueOf(timestamp));

        if (!request.url().toString().contains("user/regist")
                && !TextUtils.isEmpty(SettingsStore.getInstance().getToken())) {
            signMap.put("token", SettingsStore.getInstance().getToken());
        }
        // 加入userId
        if (!request.url().toString().contains("user/regist")) {
            signMap.put("userId", String.valueOf(SettingsStore.getInstance().getUserId()));
        }

        // Only POST and GET add their own parameters; any other method is signed over the common
        // values alone.
        String method = request.method();
        if ("POST".equals(method)) {
            // The cast needs a form-url-encoded body; any other body type throws here, and
            // intercept then sends the request unsigned.
            FormBody body = (FormBody) request.body();
            if (body != null) {
                for (int i = 0; i < body.size(); i++) {
                    // HashMap put lets a parameter with a common name replace that entry; for
                    // example, a form field named t would replace the timestamp in the signed map
                    // while the t header keeps the real time.
                    signMap.put(body.name(i), body.value(i));
                }
            }
        } else if ("GET".equals(method)) {
            HttpUrl url = request.url();
            for (int i = 0; i < url.querySize(); i++) {
                signMap.put(url.queryParameterName(i), url.queryParameterValue(i));
            }
        }

        return SignUtils.signMap(signMap);
    }
}
