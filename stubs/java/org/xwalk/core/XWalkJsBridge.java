// Stand-in for the Crosswalk web runtime, which no registry serves: makes the methods marked with
// org.xwalk.core.JavascriptInterface callable from page scripts. The platform WebView (target SDK
// 17+) only exposes methods marked with android.webkit.JavascriptInterface, so XWalkView registers
// this dispatcher under a hidden name and runs a small script that defines window[name] with one
// function per marked method, each forwarding to invoke() with its arguments as JSON.
package org.xwalk.core;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class XWalkJsBridge {

    private static final String LOG_TAG = "XWalkJsBridge";

    private final Object target;
    private final String name;
    private final Map<String, List<Method>> methods = new LinkedHashMap<>();

    XWalkJsBridge(Object target, String name) {
        this.target = target;
        this.name = name;
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)
                    || method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                // The public methods of a non-public class need this to be invoked from here.
                method.setAccessible(true);
                List<Method> overloads = methods.get(method.getName());
                if (overloads == null) {
                    overloads = new ArrayList<>();
                    methods.put(method.getName(), overloads);
                }
                overloads.add(method);
            }
        }
    }

    /** The name under which the platform WebView holds this dispatcher. */
    String hiddenName() {
        return "__xwalk_bridge_" + name;
    }

    /**
     * Script that defines window[name] with one forwarding function per exposed method. Running it
     * again on the same page does nothing.
     */
    String shimScript() {
        JSONArray names = new JSONArray();
        for (String method : methods.keySet()) {
            names.put(method);
        }
        return "(function(){"
                + "var b=window[" + JSONObject.quote(hiddenName()) + "];"
                + "var n=" + JSONObject.quote(name) + ";"
                + "if(!b||(window[n]&&window[n].__xwalkBridge===b))return;"
                + "var o={__xwalkBridge:b};"
                + names + ".forEach(function(m){o[m]=function(){"
                + "var r=JSON.parse(b.invoke(m,JSON.stringify(Array.prototype.slice.call(arguments))));"
                + "if('error' in r)throw new Error(r.error);"
                + "return r.value;};});"
                + "window[n]=o;})();";
    }

    /**
     * Calls the exposed method called methodName with the JSON array argsJson as its arguments and
     * answers {"value": result} or {"error": message}.
     */
    @android.webkit.JavascriptInterface
    public String invoke(String methodName, String argsJson) {
        JSONObject reply = new JSONObject();
        try {
            JSONArray args = argsJson == null ? new JSONArray() : new JSONArray(argsJson);
            Method method = find(methodName, args.length());
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(args.isNull(i) ? null : args.get(i), types[i]);
            }
            Object result = method.invoke(target, values);
            Object wrapped = JSONObject.wrap(result);
            reply.put("value", wrapped == null ? JSONObject.NULL : wrapped);
        } catch (InvocationTargetException e) {
            Log.w(LOG_TAG, name + "." + methodName + " threw", e.getCause());
            putError(reply, String.valueOf(e.getCause()));
        } catch (Exception e) {
            putError(reply, name + "." + methodName + ": " + e.getMessage());
        }
        return reply.toString();
    }

    private Method find(String methodName, int argCount) throws NoSuchMethodException {
        List<Method> overloads = methods.get(methodName);
        if (overloads != null) {
            for (Method method : overloads) {
                if (method.getParameterTypes().length == argCount) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException("no exposed method " + methodName + " taking " + argCount
                + " argument(s)");
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? zero(type) : null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return number(value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return number(value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return number(value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return number(value).floatValue();
        }
        if (type == short.class || type == Short.class) {
            return number(value).shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return number(value).byteValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        return value;
    }

    /** The value a missing (null or undefined) argument takes for a primitive parameter. */
    private static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }

    private static Number number(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return Double.parseDouble(value.toString());
    }

    private static void putError(JSONObject reply, String message) {
        try {
            reply.put("error", message);
        } catch (JSONException ignored) {
            // A string value under a fixed key is always accepted.
        }
    }
}
