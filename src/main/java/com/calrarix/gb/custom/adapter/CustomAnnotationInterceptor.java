/*
 * Adds the logged-in user's token as a "token" query parameter to requests whose identify key is
 * present in the registration map; all other requests pass through unchanged.
 */
package com.calrarix.gb.custom.adapter;

import com.calrarix.gb.application.App;
import com.calrarix.gb.bean.User;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An {@link Interceptor} that adds the current user's token as a query parameter
 * to requests registered in the given registration map.
 */
public class CustomAnnotationInterceptor implements Interceptor {

    private final Map<Integer, String> registration;

    public CustomAnnotationInterceptor(Map<Integer, String> registration) {
        this.registration = registration;
    }

    /**
     * The key is the hash of the full URL string, query included, followed by the method, so the
     * same path with different query values or methods gives different keys.
     */
    static Integer identify(Request request) {
        return (request.url() + request.method()).hashCode();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The lookup uses the URL before the token is added.
        if (registration.get(identify(request)) != null) {
            User user = App.getInstance().getGBManager().user;
            // Without a user, a registered request is still sent, only without the token.
            if(user != null) {
                HttpUrl tokenUrl = request.url()
                        .newBuilder()
                        .addQueryParameter("token", user.getToken())
                        .build();
                Request tokenRequest = request.newBuilder().url(tokenUrl).build();
                return chain.proceed(tokenRequest);
            }
        }
        return chain.proceed(request);
    }
}
