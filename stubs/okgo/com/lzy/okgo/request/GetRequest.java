/*
 * Stand-in for OkGo's GET request (see OkGo.java): runs the call on OkHttp's threads, converts the
 * answer there through the callback, then posts onSuccess or onError to the main thread. A non-2xx
 * answer, a failed call or a throw in the conversion goes to onError.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetRequest<T> {
    private final OkHttpClient client;
    private final String url;
    private final Headers.Builder headers = new Headers.Builder();

    public GetRequest(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public GetRequest<T> headers(String key, String value) {
        headers.set(key, value);
        return this;
    }

    /**
     * Unlike OkGo's execute, this one never calls onStart before the call or onFinish after
     * delivery.
     */
    public void execute(final AbsCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(url).headers(headers.build()).build();
        } catch (IllegalArgumentException e) {
            deliver(main, callback, Response.<T>error(e));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, Response.<T>error(e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                Response<T> result;
                try {
                    // Any answer outside 2xx fails here. OkGo's own network path fails only 404
                    // and codes of 500 and up, and it passes every other code to convertResponse.
                    if (!raw.isSuccessful()) {
                        throw new IOException("HTTP " + raw.code() + " for " + url);
                    }
                    result = Response.success(callback.convertResponse(raw));
                } catch (Throwable t) {
                    result = Response.error(t);
                } finally {
                    raw.close();
                }
                deliver(main, callback, result);
            }
        });
    }

    private static <T> void deliver(Handler main, final AbsCallback<T> callback, final Response<T> result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (result.getException() == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }
            }
        });
    }
}
