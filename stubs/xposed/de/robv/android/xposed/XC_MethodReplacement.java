// Stand-in for the Xposed framework's API, which no registry serves here; only what MainHook uses.
package de.robv.android.xposed;

/** Hook whose result replaces the original method, which then does not run. */
public abstract class XC_MethodReplacement extends XC_MethodHook {
    @Override protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
        param.setResult(replaceHookedMethod(param));
    }

    protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
