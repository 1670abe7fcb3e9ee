/*
 * Sends POST requests through one shared AsyncHttpClient and keeps each caller's response handler
 * reachable until its reply is over. post holds the handler in inFlight and wraps it in a dynamic
 * proxy of ResponseHandlerInterface that forwards every call unchanged. After the library's finish
 * call, the handler is released on the main thread. getInstance makes one client and one set per
 * process.
 */
package com.veldanor.utils;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AsyncHttpUtils {
    private static AsyncHttpUtils instance;
    private final AsyncHttpClient client = new AsyncHttpClient();
    /**
     * The library reaches a handler's callbacks through a weak reference only, so a handler that
     * nothing else holds could be collected before its reply is delivered. Each one is held here
     * until its finish message has been handled.
     */
    private final Set<AsyncHttpResponseHandler> inFlight = Collections
            .synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
    /**
     * Removals go through the main looper's queue, so they run after messages already posted
     * there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public synchronized static AsyncHttpUtils getInstance() {
        if (instance == null)
            instance = new AsyncHttpUtils();
        return instance;
    }

    public void post(String url, RequestParams params, final AsyncHttpResponseHandler handler) {
        inFlight.add(handler);
        client.post(url, params, (ResponseHandlerInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { ResponseHandlerInterface.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Because the removal sits in a finally block, the handler is released
                        // even when its own sendFinishMessage throws.
                        try {
                            // Every interface method, and every Object method the proxy receives,
                            // goes straight to the handler, so the library sees the handler's
                            // behaviour unchanged.
                            return method.invoke(handler, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapping rethrows the handler's own exception instead of the
                            // reflection wrapper.
                            throw e.getCause();
                        } finally {
                            // posted after the handler's own finish message, so it runs after it
                            if ("sendFinishMessage".equals(method.getName()))
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        inFlight.remove(handler);
                                    }
                                });
                        }
                    }
                }));
    }
}
