/*
 * Chooses a Retrofit call adapter by asking a list of delegate factories in order and taking the
 * first non-null result. When the service method carries @Token, that adapter is wrapped in a
 * WrappingCallAdapter together with the registration map and the label "TokenRequired".
 */
package com.calrarix.gb.custom.adapter;

import com.calrarix.gb.annotation.Token;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * A {@link CallAdapter.Factory} that delegates to the given factories and wraps
 * the adapter of methods annotated with {@link Token} in a {@link WrappingCallAdapter}.
 */
public class CustomAnnotationCallAdapterFactory extends CallAdapter.Factory {

    private final List<CallAdapter.Factory> callAdapterFactories;
    private final Map<Integer, String> registration;

    public CustomAnnotationCallAdapterFactory(List<CallAdapter.Factory> callAdapterFactories, Map<Integer, String> registration) {
        this.callAdapterFactories = callAdapterFactories;
        this.registration = registration;
    }

    @Override
    public CallAdapter<?, ?> get(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Looked up once, before the delegates are asked, because the same annotations decide
        // wrapping for whichever delegate matches.
        Token tokenRequired = getAnnotation(annotations);
        CallAdapter<?, ?> callAdapter;
        for (int i = 0; i < callAdapterFactories.size(); i++) {
            CallAdapter.Factory factory = callAdapterFactories.get(i);
            callAdapter = factory.get(type, annotations, retrofit);
            if (callAdapter != null) {
                if (tokenRequired != null) {
                    return new WrappingCallAdapter<>(callAdapter, registration, "TokenRequired");
                } else {
                    return callAdapter;
                }
            }
        }
        // Returning null tells Retrofit that this factory cannot handle the type, so Retrofit
        // tries its next factory.
        return null;
    }

    /**
     * Returns the first annotation whose type is exactly Token, compared by class, or null.
     */
    private Token getAnnotation(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            Class annotationClass = annotation.annotationType();
            if (Token.class == annotationClass) {
                return (Token) annotation;
            }
        }
        return null;
    }
}
