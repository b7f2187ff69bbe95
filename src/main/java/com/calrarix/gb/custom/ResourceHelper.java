/*
 * Injects views into fields marked @Resource by looking up the annotation's id on an Activity or
 * View source.
 */
package com.calrarix.gb.custom;

import android.app.Activity;
import android.view.View;

import com.calrarix.gb.annotation.Resource;
import com.calrarix.gb.application.App;

import java.lang.reflect.Field;

public class ResourceHelper {

    public static void autowire(Object object, Object src) {

        // Only fields declared on the object's own class are scanned, not superclass fields; a
        // view whose type does not fit the field throws and is reported through showError.
        for (Field field : object.getClass().getDeclaredFields()) {
            Resource resource = field.getAnnotation(Resource.class);
            if(resource != null) {
                try {
                    View view = findViewById(src, resource.value());
                    field.setAccessible(true);
                    field.set(object, view);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError("autowire fail on " + field);
                }
            }
        }
    }

    private static View findViewById(Object src, int id) {
        if(src instanceof Activity) {
            return ((Activity) src).findViewById(id);
        } else if(src instanceof View) {
            return ((View) src).findViewById(id);
        } else {
            // Any other source is reported and yields null, which is still assigned to the field;
            // an id that is not found also assigns null.
            showError("cannot findViewById on " + src);
        }
        return null;
    }


    public static void showError(String error) {
        try {
            App.getInstance().getCtrl().tip(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
