// Stand-in for the Xposed framework's API, which no registry serves here; only what MainHook uses.
package de.robv.android.xposed;

import java.lang.reflect.Member;

/** Callback run before and after a hooked method (see XposedBridge.invoke). */
public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    /** One call of a hooked method. A result set before the original skips it. */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }
    }
}
