/*
 * Keeps one process-wide list of observers and invokes them by reflection when a message is
 * posted. Each registration records a target, a message name, a resolved method and whether bind
 * made it. Every change and every read of the list is done under the list's own lock. Posting
 * copies the matching observers under that lock, then calls each one outside it, passing the
 * AppMessage only to methods that take a parameter.
 */
package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * Delivers app messages ("app.launch", "navigation.before_jump", ...) to the methods observing
 * them, on the posting thread. Observers are registered by name with addObserver, or all at once by
 * bind, which takes every method annotated with {@link NotificationMethod}.
 */
public class NotificationCenter {

    /**
     * What a one-parameter observer receives: the posted name and the extra, which is null for
     * postNotification(name).
     */
    public static class AppMessage {
        public final String name;
        public final JSONObject extra;

        AppMessage(String name, JSONObject extra) {
            this.name = name;
            this.extra = extra;
        }
    }

    private static class Observer {
        final Object target;
        final String message;
        final Method method;
        /**
         * True for entries made by bind, so unbind can drop them and keep those added by name.
         */
        final boolean bound;

        Observer(Object target, String message, Method method, boolean bound) {
            this.target = target;
            this.message = message;
            this.method = method;
            this.bound = bound;
        }
    }

    private static final ArrayList<Observer> observers = new ArrayList<>();

    /**
     * Takes the first public method, inherited ones included, that has the given name and either
     * no parameter or a single AppMessage; overloads with other parameters are skipped.
     */
    private static Method findMethod(Object target, String methodName) throws NoSuchMethodException {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().equals(methodName)
                    && (params.length == 0 || (params.length == 1 && params[0] == AppMessage.class))) {
                return method;
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    private static void add(Object target, String message, Method method, boolean bound) {
        synchronized (observers) {
            for (Observer o : observers) {
                // A repeat of the same target object, message and method is ignored, so calling
                // bind twice does not deliver twice.
                if (o.target == target && o.message.equals(message) && o.method.equals(method)) {
                    return;
                }
            }
            observers.add(new Observer(target, message, method, bound));
        }
    }

    public static void addObserver(Object target, String message, String methodName) throws NoSuchMethodException {
        add(target, message, findMethod(target, methodName), false);
    }

    /**
     * Registers every public method of the object annotated with NotificationMethod for the
     * messages the annotation lists.
     */
    public static void bind(Object target) {
        for (Method method : target.getClass().getMethods()) {
            NotificationMethod annotation = method.getAnnotation(NotificationMethod.class);
            if (annotation != null) {
                for (String message : annotation.messages()) {
                    add(target, message, method, true);
                }
            }
        }
    }

    /**
     * Drops what bind registered for the object; observers added by name stay.
     */
    public static void unbind(Object target) {
        synchronized (observers) {
            observers.removeIf(o -> o.target == target && o.bound);
        }
    }

    public static void removeObserver(Object target) {
        synchronized (observers) {
            observers.removeIf(o -> o.target == target);
        }
    }

    public static void removeObserver(Object target, String message) {
        synchronized (observers) {
            observers.removeIf(o -> o.target == target && o.message.equals(message));
        }
    }

    public static void postNotification(String name) {
        // The cast picks the JSONObject overload; a bare null would match several overloads.
        postNotification(name, (JSONObject) null);
    }

    public static void postNotification(String name, Object... keyValues) {
        postNotification(name, new JSONObject(keyValues));
    }

    public static void postNotification(String name, Map<String, ?> extra) {
        postNotification(name, new JSONObject(extra));
    }

    public static void postNotification(String name, JSONObject extra) {
        // Working on a copy lets observers add or remove observers while they are being called; an
        // observer removed during delivery still receives this message.
        ArrayList<Observer> targets = new ArrayList<>();
        synchronized (observers) {
            for (Observer o : observers) {
                if (o.message.equals(name)) {
                    targets.add(o);
                }
            }
        }
        AppMessage message = new AppMessage(name, extra);
        for (Observer o : targets) {
            try {
                // The parameter count decides how the method is called, so one observer list
                // serves both method forms.
                if (o.method.getParameterTypes().length == 0) {
                    o.method.invoke(o.target);
                } else {
                    o.method.invoke(o.target, message);
                }
            } catch (Exception e) {
                // Reflection wraps the observer's own exception, so its cause is what gets logged;
                // one failing observer does not stop delivery to the rest.
                TropoLogger.e("notifications", e.getCause() != null ? e.getCause() : e, "Unable to deliver " + name);
            }
        }
    }
}
