// Stand-in for xUtils 3's ViewInjector, doing the real work on android.database.sqlite / reflection.
package org.xutils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class ViewInjector {

    /**
     * Inflates the @ContentView layout (null when the class has none) and attaches each @Event
     * method as a listener to the views with its ids; ids missing from the layout are skipped.
     */
    public View inject(Object fragment, LayoutInflater inflater, ViewGroup container) {
        ContentView contentView = null;
        for (Class<?> c = fragment.getClass(); contentView == null && c != null; c = c.getSuperclass()) {
            contentView = c.getAnnotation(ContentView.class);
        }
        if (contentView == null) {
            return null;
        }
        View root = inflater.inflate(contentView.value(), container, false);
        // app classes only: stop at the framework / support library fragment classes
        for (Class<?> c = fragment.getClass(); c != null && !c.getName().startsWith("android"); c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Event event = method.getAnnotation(Event.class);
                if (event == null) {
                    continue;
                }
                method.setAccessible(true);
                for (int id : event.value()) {
                    View view = root.findViewById(id);
                    if (view != null) {
                        setListener(view, event.type(), listener(fragment, method, event.type()));
                    }
                }
            }
        }
        return root;
    }

    /** A proxy of the listener interface whose calls go to target with as many args as it takes. */
    private static Object listener(Object owner, Method target, Class<?> type) {
        return Proxy.newProxyInstance(owner.getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        if (method.getName().equals("equals")) return proxy == args[0];
                        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        return type.getSimpleName() + " -> " + target.getName(); // toString
                    }
                    Object[] given = args == null ? new Object[0] : args;
                    Object result;
                    try {
                        result = target.invoke(owner, Arrays.copyOf(given, target.getParameterTypes().length));
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (result == null && method.getReturnType() == boolean.class) {
                        return false; // e.g. a void handler for OnLongClickListener
                    }
                    return result;
                });
    }

    private static void setListener(View view, Class<?> type, Object listener) {
        String name = "set" + type.getSimpleName();
        for (Method setter : view.getClass().getMethods()) {
            if (setter.getName().equals(name) && setter.getParameterTypes().length == 1
                    && setter.getParameterTypes()[0].isAssignableFrom(type)) {
                try {
                    setter.invoke(view, listener);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot call " + name + " on " + view, e);
                }
            }
        }
        throw new IllegalStateException(view.getClass().getName() + " has no public " + name + "(" + type.getName() + ")");
    }
}
