package com.veldanor.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AsyncHttpUtils {
    private static AsyncHttpUtils instance;
    private final AsyncHttpClient client = new AsyncHttpClient();

    public synchronized static AsyncHttpUtils getIntance() {
        if (instance == null)
            instance = new AsyncHttpUtils();
        return instance;
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url, params, handler);
    }
}
