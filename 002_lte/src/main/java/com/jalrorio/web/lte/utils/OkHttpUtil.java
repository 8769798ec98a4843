/*
 * Sends HTTP GET and form-encoded POST requests through one shared OkHttpClient held by a single
 * private instance. Each public static method hands off to a matching private p_ method on that
 * instance. Every caller therefore shares the same cookie jar, connection pool and timeouts: 60
 * seconds to connect or write and 180 to read. Synchronous calls block and return the Response or
 * its body as text. Asynchronous calls return at once and report the body text or the error to a
 * DataCallBack on an OkHttp worker thread.
 */
package com.jalrorio.web.lte.utils;

import com.jalrorio.logger.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * ok http 发送请求
 */
public class OkHttpUtil {

    /**
     * An instance field, used by the async callbacks to log body read failures.
     */
    private Logger log = Logger.getLogger(getClass());

    /**
     * okhttp client对象实例
     */
    private OkHttpClient client = new OkHttpClient().newBuilder().cookieJar(new Cookies())
            .connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS).build();

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static OkHttpUtil okhttp = new OkHttpUtil();

    private OkHttpUtil() {}

    /**
     * 同步get方式
     * 
     * @param url
     * @return
     * @throws IOException
     */
    private Response p_getSync(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // execute blocks until the response headers arrive. Error statuses such as 404 are
        // returned, not thrown, and the caller must close the Response.
        return client.newCall(request).execute();
    }

    /**
     * 同步get方式
     * 
     * @param url
     * @return
     * @throws IOException
     */
    private String p_getSyncAsString(String url) throws IOException {
        // string() reads the whole body into memory and closes it, whatever the status code.
        return p_getSync(url).body().string();
    }

    /**
     * 异步get方式
     * 
     * @param url
     * @param callBack
     */
    private void p_getAsync(final String url, final DataCallBack callBack) {
        final Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; the callbacks below run later on OkHttp's dispatcher threads.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // With no callback, a failure is dropped without a log.
                if (Objects.nonNull(callBack)) {
                    callBack.failure(request, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (Objects.nonNull(callBack)) {
                    try {
                        // The body is read on the callback thread, and a read error goes to
                        // failure instead of success.
                        String result = response.body().string();
                        callBack.success(result);
                    }
                    catch (IOException e) {
                        log.error("OkHttp3 failt to get async request: " + e, e);
                        callBack.failure(request, e);
                    }
                } else {
                    // nobody reads the body: closing it gives the connection back to the pool
                    response.close();
                }
            }
        });
    }

    /**
     * 同步post方式，返回response
     * 
     * @param url
     * @param params
     * @return
     * @throws IOException
     */
    private Response p_postSync(String url, Map<String, String> params) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();
        // Null params still send a POST, with an empty form body.
        if (Objects.nonNull(params)) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.add(e.getKey(), e.getValue());
            }
        }
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        return client.newCall(request).execute();
    }

    /**
     * 同步post方式，返回String
     * 
     * @param url
     * @param params
     * @return
     * @throws IOException
     */
    private String p_postSyncAsString(String url, Map<String, String> params) throws IOException {
        Response resp = p_postSync(url, params);
        // The body is read fully and closed, so nothing is left for the caller to close.
        return (Objects.nonNull(resp)) ? resp.body().string() : "";
    }

    /**
     * 异步post方式
     * 
     * @param url
     * @param params
     * @param callBack
     */
    private void p_postAsync(String url, final Map<String, String> params,
                             final DataCallBack callBack) {
        FormBody.Builder builder = new FormBody.Builder();
        if (Objects.nonNull(params)) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.add(e.getKey(), e.getValue());
            }
        }
        RequestBody requestBody = builder.build();
        final Request request = new Request.Builder().url(url).post(requestBody).build();
        // Same flow as the async GET, with the form body attached.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (Objects.nonNull(callBack)) {
                    callBack.failure(request, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (Objects.nonNull(callBack)) {
                    try {
                        String result = response.body().string();
                        callBack.success(result);
                    }
                    catch (IOException e) {
                        log.error("OkHttp3 failt to post async request: " + e, e);
                        callBack.failure(request, e);
                    }
                } else {
                    response.close();
                }
            }

        });
    }

    /**
     * 同步get方式
     * 
     * @param url
     * @return
     * @throws IOException
     */
    public static Response getSync(String url) throws IOException {
        return okhttp.p_getSync(url);
    }

    /**
     * 同步get方式
     * 
     * @param url
     * @return
     * @throws IOException
     */
    public static String getSyncAsString(String url) throws IOException {
        return okhttp.p_getSyncAsString(url);
    }

    /**
     * 异步get方式
     * 
     * @param url
     * @param callBack
     */
    public static void getAsync(final String url, final DataCallBack callBack) {
        // The callback may be null, in which case the response is closed unread.
        okhttp.p_getAsync(url, callBack);
    }

    /**
     * 同步post方式，返回response
     * 
     * @param url
     * @param params
     * @return
     * @throws IOException
     */
    public static Response postSync(String url, Map<String, String> params) throws IOException {
        // The caller owns the returned Response and must close it, or consume its body with
        // string().
        return okhttp.p_postSync(url, params);
    }

    /**
     * 同步post方式，返回String
     * 
     * @param url
     * @param params
     * @return
     * @throws IOException
     */
    public static String postSyncAsString(String url, Map<String, String> params)
            throws IOException {
        return okhttp.p_postSyncAsString(url, params);
    }

    /**
     * 异步post方式
     * 
     * @param url
     * @param params
     * @param callBack
     */
    public static void postAsync(String url, final Map<String, String> params,
                                 final DataCallBack callBack) {
        okhttp.p_postAsync(url, params, callBack);
    }

    /**
     * 异步地获取网络数据
     */
    public interface DataCallBack {

        /**
         * Receives the request that was sent and either the network error or the error from
         * reading the body.
         */
        void failure(Request request, IOException e);

        /**
         * Receives the full body text, for any HTTP status.
         */
        void success(String result);

    }

}
