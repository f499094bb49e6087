/*
 * Finds a public method by name and parameter types with getMethod, which also searches inherited
 * public methods, and then invokes it. The static variant resolves the class by name and invokes
 * with a null receiver; the instance variant searches the target's runtime class. Lookup and
 * access failures propagate to the caller, and an exception thrown inside the called method
 * arrives wrapped in InvocationTargetException.
 */
package com.obterex.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls public methods by name. Null parameter types mean a method without parameters.
 */
public class ReflectionUtils {

    public static Object invokeStaticMethod(String className, String methodName,
                                            Class[] paramTypes, Object... params)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        Method method = Class.forName(className).getMethod(methodName, paramTypes);
        return method.invoke(null, params);
    }

    public static Object invokeInstanceMethod(Object target, String methodName,
                                              Class[] paramTypes, Object... params)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // target.getClass() is the runtime class, so a public method declared only in a subclass
        // is still found; a null target throws a NullPointerException here.
        Method method = target.getClass().getMethod(methodName, paramTypes);
        return method.invoke(target, params);
    }
}
