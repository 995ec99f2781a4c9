/*
 * Raises limits on clone user profiles from inside the system server process, as an Xposed module
 * acting only on the "android" package. Five hooks are installed once per process, each wrapped so
 * a failure is logged and skipped while the rest still install, and the number that succeeded is
 * logged. The hooks make clone user types report ClonePolicy.LIMIT as their allowed counts, make
 * the maximum supported user count always LIMIT, pass LIMIT as the running-user setting to
 * UserController, and answer true to the two "can add more" checks for clone types.
 */
package com.garvaro.appclone;

import android.os.Build;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

public final class MainHook implements IXposedHookLoadPackage {
    private static final String TAG = "AppClone: ";
    private static final String USER_TYPE_DETAILS = "com.android.server.pm.UserTypeDetails";
    private static final String USER_CONTROLLER = "com.android.server.am.UserController";
    private static final String USER_MANAGER_SERVICE = "com.android.server.pm.UserManagerService";
    /**
     * Guarded by the synchronized handleLoadPackage so the hooks are installed at most once per
     * process, however often packages load.
     */
    private static boolean installed;

    private interface Hook {
        void install() throws Throwable;
    }

    @Override public synchronized void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) {
        if (installed || !ClonePolicy.supported(Build.VERSION.SDK_INT)) return;
        if (!"android".equals(param.packageName)) return;
        // Set before any hook is attempted, so failed hooks are not retried on later package
        // loads.
        installed = true;
        ClassLoader loader = param.classLoader;
        int count = 0;
        count += tryInstall("clone type limits", () -> hookCloneTypeLimits(loader));
        count += tryInstall("max supported users", () -> hookMaxSupportedUsers(loader));
        count += tryInstall("max running users", () -> hookMaxRunningUsers(loader));
        count += tryInstall("clone total fallback", () -> hookCanAddMoreUsersOfType(loader));
        count += tryInstall("clone profile fallback", () -> hookCanAddMoreProfilesToUser(loader));
        XposedBridge.log(TAG + "hooks installed: " + count + "/5"
                + " sdk=" + Build.VERSION.SDK_INT);
    }

    /**
     * Returns 1 on success and 0 on failure so the caller can add up the results; catching
     * Throwable also covers NoSuchMethodError and similar errors from lookups that find no target.
     */
    private static int tryInstall(String label, Hook hook) {
        try {
            hook.install();
            return 1;
        } catch (Throwable t) {
            XposedBridge.log(TAG + "failed to hook " + label + ": " + t);
            return 0;
        }
    }

    private static void hookCloneTypeLimits(ClassLoader loader) {
        // Runs after the original method and replaces its result only when the object's mName is a
        // clone type, leaving other user types untouched.
        XC_MethodHook raise = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                String name = (String) XposedHelpers.getObjectField(param.thisObject, "mName");
                if (ClonePolicy.isCloneType(name))
                    param.setResult(ClonePolicy.LIMIT);
            }
        };
        XposedHelpers.findAndHookMethod(USER_TYPE_DETAILS, loader,
                "getMaxAllowed", raise);
        XposedHelpers.findAndHookMethod(USER_TYPE_DETAILS, loader,
                "getMaxAllowedPerParent", raise);
    }

    private static void hookMaxSupportedUsers(ClassLoader loader) {
        // Replaces the method outright, so the original never runs and every caller gets LIMIT.
        XC_MethodReplacement cap = new XC_MethodReplacement() {
            @Override protected Object replaceHookedMethod(MethodHookParam param) {
                return ClonePolicy.LIMIT;
            }
        };
        XposedHelpers.findAndHookMethod("android.os.UserManager", loader,
                "getMaxSupportedUsers", cap);
    }

    private static void hookCanAddMoreUsersOfType(ClassLoader loader) {
        XC_MethodHook allowClone = new XC_MethodHook() {
            // Setting a result before the original runs skips it for clone types; other types
            // still go through the original check.
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                if (ClonePolicy.isCloneType((String) param.args[0]))
                    param.setResult(true);
            }
        };
        XposedHelpers.findAndHookMethod(USER_MANAGER_SERVICE, loader,
                "canAddMoreUsersOfType", String.class, allowClone);
    }

    private static void hookCanAddMoreProfilesToUser(ClassLoader loader) {
        XC_MethodHook allowClone = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                if (ClonePolicy.isCloneType((String) param.args[0]))
                    param.setResult(true);
            }
        };
        XposedHelpers.findAndHookMethod(USER_MANAGER_SERVICE, loader,
                "canAddMoreProfilesToUser", String.class, int.class, boolean.class, allowClone);
    }

    /**
     * Matches every declared setInitialConfig whose first two parameters are boolean and int,
     * whatever follows, and overwrites that int argument with LIMIT before the call. Throws when
     * no method matches so tryInstall counts the hook as failed.
     */
    private static void hookMaxRunningUsers(ClassLoader loader) {
        Class<?> controller = XposedHelpers.findClass(USER_CONTROLLER, loader);
        XC_MethodHook raise = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                param.args[1] = ClonePolicy.LIMIT;
            }
        };
        int count = 0;
        for (Method method : controller.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().equals("setInitialConfig") && params.length >= 2
                    && params[0] == boolean.class && params[1] == int.class) {
                XposedBridge.hookMethod(method, raise);
                count++;
            }
        }
        if (count == 0) throw new NoSuchMethodError(
                "UserController#setInitialConfig(boolean, int, ...)");
    }
}
