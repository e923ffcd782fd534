/*
 * Stand-in for the OkGo HTTP library, which no registry serves: the members this app calls, handing
 * each request to OkHttp and delivering its result on the main thread.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkHttpClient client = new OkHttpClient();

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(client, url);
    }
}
