// Stand-in for the Xposed framework's API, which no registry serves here; only what MainHook uses.
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Reflection helpers. */
public final class XposedHelpers {
    private XposedHelpers() {}

    public static Class<?> findClass(String className, ClassLoader loader) {
        try {
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
    }

    /** The last element is the callback, the ones before it the parameter classes. */
    public static void findAndHookMethod(String className, ClassLoader loader, String methodName,
            Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, n, Class[].class);
        try {
            Class<?> clazz = findClass(className, loader);
            XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types),
                    (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(className + "#" + methodName);
        }
    }

    /** Reads a field declared in the object's class or a superclass. */
    public static Object getObjectField(Object obj, String fieldName) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new NoSuchFieldError(fieldName);
    }
}
