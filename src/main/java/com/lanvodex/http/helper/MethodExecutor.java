/*
 * Reflection helper that subclasses use to run their own route-registering methods.
 */
package com.lanvodex.http.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodExecutor {

    /**
     * Invokes, on this object, each method of the class that carries @EnableAPI.
     */
    public void executeMethods(Class<?> apiClass) {
        for (Method method : apiClass.getDeclaredMethods()) {
            if (method.isAnnotationPresent(EnableAPI.class)) {
                try {
                    // Each method is invoked on this instance with no arguments, so it must take
                    // none. getDeclaredMethods skips inherited methods.
                    method.invoke(this);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Could not register " + method.getName(), e);
                }
            }
        }
    }
}
