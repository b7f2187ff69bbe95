/*
 * Links Activities and Fragments to app-wide broadcasts named by @EventHandler annotations.
 * register collects the annotated action names, registers one EventReceiver for them on the
 * subscriber's context, and stores it in a map keyed by the subscriber so that unregister can find
 * it again. Each emit overload ends in a broadcast sent through App, with the payload under the
 * extra "data".
 */
package com.calrarix.gb.manager;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.custom.EventReceiver;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager extends BaseManager {

    /**
     * Holds only subscribers whose registration reached a context, looked up through the
     * subscriber's equals and hashCode.
     */
    private Map<Object, EventReceiver> receivers;

    public EventManager(Context context) {
        super(context);
        receivers = new HashMap<Object,EventReceiver>();
    }

    public void register(Object subscriber){
        String[] events = getRegisterEvents(subscriber);
        // A subscriber with no annotated methods is ignored without a tip, and nothing is stored
        // for it.
        if(events.length == 0){ return; }
        EventReceiver receiver = receivers.get(subscriber);
        if(receiver == null){
            receiver = new EventReceiver(subscriber);
        }
        IntentFilter filter = new IntentFilter();
        for(String action : events){
            filter.addAction(action);
        }
        // A Fragment registers through its host Activity. If the Fragment is detached,
        // getActivity() gives null and only the tip appears; the receiver is then not kept, so
        // unregister has nothing to undo.
        Context ctx = getContext(subscriber);
        if(ctx != null){
            ctx.registerReceiver(receiver, filter);
            receivers.put(subscriber, receiver);
        }else {
            app.getCtrl().tip("invalid subscriber: "+ subscriber.getClass().getName());
        }
    }

    public void unregister(Object subscriber){
        EventReceiver receiver = receivers.get(subscriber);
        if(receiver != null){
            // The entry is removed before unregistering, so a second unregister call finds nothing
            // and does nothing.
            receivers.remove(subscriber);
            Context ctx = getContext(subscriber);
            // A Fragment already detached from its Activity has no context to unregister from.
            if(ctx != null){
                ctx.unregisterReceiver(receiver);
            }
        }
    }

    private Context getContext(Object subscriber){
        if(subscriber instanceof Activity){
            return (Activity)subscriber;
        }else if(subscriber instanceof Fragment){
            Fragment fragment = (Fragment) subscriber;
            return fragment.getActivity();
        }else {
            return null;
        }
    }

    private String[] getRegisterEvents(Object subscriber){
        // getDeclaredMethods covers only the subscriber's own class, so handlers declared on a
        // superclass add no actions.
        Class cls = subscriber.getClass();
        List<String> list = new ArrayList<>();
        Method[] methods = cls.getDeclaredMethods();
        for(Method method : methods){
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if(handler == null){ continue; }
            String[] events = handler.value();
            for(String event : events){
                // An action named by several methods goes into the filter once.
                if(!list.contains(event)){
                    list.add(event);
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }


    public void emit(String event){
        emit(event,null);
    }

    public void emit(String[] events){
        emit(events,null);
    }

    public void emit(String[] events, Serializable data){
        // Each event goes out as its own broadcast carrying the same data.
        for(String event : events){
            emit(event,data);
        }
    }

    public void emit(String event, Serializable data){
        Intent intent = new Intent(event);
        intent.putExtra("data", data);
        app.sendBroadcast(intent);
    }
}
