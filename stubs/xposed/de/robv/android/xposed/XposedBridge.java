// Stand-in for the Xposed framework's API, which no registry serves here; only what MainHook uses.
// It records hooks instead of patching methods; invoke does the framework's part of running one.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Logging and the record of installed hooks. */
public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new HashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        System.out.println("Xposed: " + text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new ArrayList<>()).add(callback);
    }

    /**
     * Calls method through its hooks: the before hooks in order until one sets a result, the
     * original unless a result was set, then the after hooks of those that ran, in reverse.
     */
    public static Object invoke(Method method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(method, List.of());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        int i = 0;
        while (i < hooks.size() && !param.returnEarly) hooks.get(i++).beforeHookedMethod(param);
        if (!param.returnEarly) {
            method.setAccessible(true);
            try {
                param.result = method.invoke(thisObject, param.args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        while (i > 0) hooks.get(--i).afterHookedMethod(param);
        return param.result;
    }
}
