/*
 * Dispatches broadcasts to annotated methods of a subscriber. The intent action is the event key,
 * and every method declared directly on the subscriber's class whose @EventHandler values contain
 * that key is invoked, with the serializable "data" extra passed as its single argument when it
 * takes one.
 */
package com.calrarix.gb.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.application.App;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

public class EventReceiver extends BroadcastReceiver {

    private static final String tag = "EventReceiver";
    private Object subscriber;

    public EventReceiver(Object subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String eventKey = intent.getAction();
        Serializable data = intent.getSerializableExtra("data");

        // getDeclaredMethods skips inherited methods, and accessibility is never changed, so a
        // private handler fails with IllegalAccessException and is reported through showError.
        for (Method method : subscriber.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if(handler != null && Arrays.asList(handler.value()).contains(eventKey)) {
                try {
                    // Zero-parameter handlers ignore the data; one-parameter handlers receive it,
                    // null when the extra is absent; handlers with more parameters are reported
                    // and not invoked.
                    int length = method.getParameterTypes().length;
                    if(length == 0) {
                        method.invoke(subscriber);
                    } else if(length == 1) {
                        method.invoke(subscriber, data);
                    } else {
                        showError(method.getName() + ": wrong number of arguments");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showError("EventHandler invoke error: " + e.getMessage());
                }
            }
        }
    }

    private void showError(String error) {
        Log.e(tag, error);
        try {
            // A failure of the tip itself is swallowed, so error reporting never throws out of
            // onReceive.
            App.getInstance().getCtrl().tip(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
