// Stand-in for the Xposed framework's API, which no registry serves here; only what MainHook uses.
package de.robv.android.xposed.callbacks;

/** Holder of the parameter passed to IXposedHookLoadPackage. */
public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    /** The package being loaded and its class loader. */
    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
