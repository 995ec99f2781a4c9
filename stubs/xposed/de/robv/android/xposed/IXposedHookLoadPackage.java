// Stand-in for the Xposed framework's API, which no registry serves here; only what MainHook uses.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** A module called by the framework each time a package loads. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable;
}
