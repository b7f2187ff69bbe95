package com.calrarix.gb.custom.adapter;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.CallAdapter;

/**
 * Wraps the adapter of a method marked for extra handling. Every call it adapts has its request
 * registered under the same key that {@link CustomAnnotationInterceptor} computes, the hash of
 * the full URL followed by the method, with the given label as value; the interceptor then
 * recognises the request when it goes out. Everything else is left to the delegate.
 */
public class WrappingCallAdapter<R, T> implements CallAdapter<R, T> {

    private final CallAdapter<R, T> delegate;
    private final Map<Integer, String> registration;
    private final String info;

    public WrappingCallAdapter(CallAdapter<R, T> delegate, Map<Integer, String> registration, String info) {
        this.delegate = delegate;
        this.registration = registration;
        this.info = info;
    }

    @Override
    public Type responseType() {
        return delegate.responseType();
    }

    /**
     * Registers the call's request before handing the call to the delegate, so it is known before
     * it can be executed.
     */
    @Override
    public T adapt(Call<R> call) {
        Request request = call.request();
        registration.put(CustomAnnotationInterceptor.identify(request), info);
        return delegate.adapt(call);
    }
}
