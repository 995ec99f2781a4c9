/*
 * Loads the Xposed module named in assets/xposed_init, as the framework would for package
 * "android", then calls hooked system methods twice and prints both results. The first call is
 * plain reflection and the second goes through XposedBridge.invoke, which runs the hooks the
 * module registered in handleLoadPackage. The custom runner keeps the three system classes out of
 * Robolectric's instrumenting loader, so the test can construct them directly. The module must be
 * loaded before any show call, or there are no hooks to compare against.
 */
package com.garvaro.appclone;

import android.os.UserManager;

import com.android.server.am.UserController;
import com.android.server.pm.UserManagerService;
import com.android.server.pm.UserTypeDetails;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The Xposed module's start. It does the Xposed framework's part inside system_server (neither runs
 * here; see stubs/): loads the class named by assets/xposed_init for package "android", then runs
 * hooked methods through the recorded hooks and prints each result before and after.
 * Run: mvn -B test -Dtest=XposedStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(XposedStart.Runner.class)
@Config(sdk = 35)
public class XposedStart {
    /**
     * Contrasts with ClonePolicy.CLONE_TYPE, so each pair of printed lines shows how the same
     * hooked method treats a non-clone type.
     */
    private static final String OTHER_TYPE = "android.os.usertype.profile.MANAGED";

    /** android-all holds the real system_server classes; this takes the stand-ins from stubs/. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            // doNotAcquireClass makes these classes load from the ordinary test classpath rather
            // than the sandbox's android-all copies.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                    .doNotAcquireClass(UserTypeDetails.class.getName())
                    .doNotAcquireClass(UserManagerService.class.getName())
                    .doNotAcquireClass(UserController.class.getName()).build();
        }
    }

    @Test public void start() throws Throwable {
        // The path is relative to the working directory, which is the project root under Maven.
        // trim removes the file's trailing newline before the name reaches Class.forName.
        String name = Files.readString(Path.of("src/main/assets/xposed_init")).trim();
        IXposedHookLoadPackage module =
                (IXposedHookLoadPackage) Class.forName(name).getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = "android";
        // The test's own class loader is the one the module sees, so its hooks target the same
        // classes the test calls below.
        param.classLoader = XposedStart.class.getClassLoader();
        module.handleLoadPackage(param);

        // Both types get the same two numbers, so any difference between their printed results
        // comes from the type name alone.
        UserTypeDetails clone = new UserTypeDetails(ClonePolicy.CLONE_TYPE, 1, 1);
        UserTypeDetails other = new UserTypeDetails(OTHER_TYPE, 1, 1);
        for (String method : new String[] {"getMaxAllowed", "getMaxAllowedPerParent"}) {
            show("clone type " + method, clone, UserTypeDetails.class.getMethod(method));
            show("other type " + method, other, UserTypeDetails.class.getMethod(method));
        }
        Method canAdd = UserManagerService.class.getMethod("canAddMoreUsersOfType", String.class);
        Method canAddProfile = UserManagerService.class.getMethod(
                "canAddMoreProfilesToUser", String.class, int.class, boolean.class);
        UserManagerService service = new UserManagerService();
        show("clone type canAddMoreUsersOfType", service, canAdd, ClonePolicy.CLONE_TYPE);
        show("other type canAddMoreUsersOfType", service, canAdd, OTHER_TYPE);
        show("clone type canAddMoreProfilesToUser", service, canAddProfile,
                ClonePolicy.CLONE_TYPE, 0, false);
        show("other type canAddMoreProfilesToUser", service, canAddProfile, OTHER_TYPE, 0, false);
        // The target is null because getMaxSupportedUsers is static.
        show("max supported users", null, UserManager.class.getMethod("getMaxSupportedUsers"));

        UserController controller = new UserController();
        Method config = UserController.class.getDeclaredMethod(
                "setInitialConfig", boolean.class, int.class, boolean.class);
        // This call only goes through the hooks. The field read afterwards shows what the hooked
        // call stored, printed next to the 3 that was passed in.
        XposedBridge.invoke(config, controller, true, 3, false);
        System.out.println("max running users passed on: 3 -> "
                + XposedHelpers.getObjectField(controller, "mMaxRunningUsers"));
    }

    /** Prints the method's result called directly, then through the hooks. */
    private static void show(String label, Object target, Method method, Object... args)
            throws Throwable {
        // Each line reads "label: direct -> hooked". The direct call runs first, so any state it
        // changes is visible to the hooked call.
        System.out.println(label + ": " + method.invoke(target, args) + " -> "
                + XposedBridge.invoke(method, target, args));
    }
}
