package com.zentenor.video.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain HTTP GET on OkHttp, for the streaming media server's API.
 */
public class OkHttpUtils {
    /**
     * One shared client, so its connection pool is reused across calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public String get(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // Any status code returns the body; a missing body gives "".
            return response.body() == null ? "" : response.body().string();
        }
    }
}
