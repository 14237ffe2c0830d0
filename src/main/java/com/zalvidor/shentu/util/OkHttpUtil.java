/*
 * Wraps one shared OkHttp client with a 5-second connect and 30-second read timeout, built when
 * getInstance first creates the singleton. postJson runs a JSON POST synchronously on a new thread
 * and only logs the outcome, so the caller never learns it. get enqueues an asynchronous GET, and
 * OkHttpCallBack turns the response into either onSuccess or onFailed on the given
 * OnOkHttpListener.
 */
package com.zalvidor.shentu.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtil {
    private static OkHttpUtil instance; // 唯一实例
    /**
     * Set only by the constructor. If building fails it stays null, and the newCall calls in both
     * request methods throw into their own catch blocks.
     */
    private static OkHttpClient okHttpClient = null;

    public static OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }

        return instance;
    }

    private OkHttpUtil() {
        try {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            CommonUtil.printExceptionInfo(e);
        }
    }

    /**
     * This is a non-static inner class, so creating one needs an OkHttpUtil instance, as in
     * util.new OkHttpHeader().
     */
    public class OkHttpHeader {
        public String name;
        public String content;
    }

    public void postJson(final String url, final String para) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(jsonType, para);

                Request request = new Request.Builder().url(url)
                        .post(body)
                        .build();

                //同步请求
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if(response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        String msg = "post json success = " + responseBody;
                        CommonUtil.log(msg);
                    }
                }catch (Exception e) {
                    CommonUtil.printExceptionInfo(e);
                }
            }
        };

        thread.start();
    }

    public void get(String url, OnOkHttpListener listener, ArrayList<OkHttpHeader> aHeaderList) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            OkHttpCallBack callBack = new OkHttpCallBack(listener, url);

            // enqueue returns at once. OkHttpCallBack runs later on an OkHttp worker thread, not
            // on the caller's thread.
            okHttpClient.newCall(request).enqueue(callBack);
        } catch (Exception e) {
            // Errors raised while building the request, such as a malformed URL, reach the
            // listener synchronously on the calling thread.
            listener.onFailed(url, e.getMessage());
        }
    }

    public interface OnOkHttpListener {
        /**
         * length is data.length(), the number of chars in the decoded body, not its byte count.
         */
        void onSuccess(long length, String data);

        void onFailed(String url, String msg);
    }

    public class OkHttpCallBack implements Callback {
        private OnOkHttpListener onOkHttpListener;
        private String url;

        public OkHttpCallBack(OnOkHttpListener onOkHttpListener, String url) {
            this.onOkHttpListener = onOkHttpListener;
            this.url = url;
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            onOkHttpListener.onFailed(url, e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                // Only status 200 counts as success. Any other code, including other 2xx codes, is
                // reported through onFailed.
                if (response.code() == 200) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // string() reads the whole body into memory and closes it.
                        String data = body.string();
                        onOkHttpListener.onSuccess(data.length(), data);
                    } else {
                        onOkHttpListener.onFailed(url, "response is null");
                    }
                } else {    // 将HTTP状态码返回
                    // code() is still readable after close because it comes from the status line,
                    // not the body.
                    response.close();
                    onOkHttpListener.onFailed(url, "Http\u72b6\u6001\u7801:" + response.code());
                }
            } catch (Exception e) {
                // If onSuccess itself throws, the listener also receives onFailed for the same
                // request.
                onOkHttpListener.onFailed(url, e.getMessage());
            }
        }
    }
}
