/*
 * Runs MainHook.handleLoadPackage on the system_server classes compiled into the tests and calls
 * their methods through XposedBridge.invoke, which applies the recorded hooks. The test first
 * loads a package other than "android" and checks the clone type's limit is unchanged. It then
 * loads "android" and checks that the clone type's limits, the profile checks, the maximum
 * supported users and the maximum running users all read 21472. The same checks on another user
 * type still give the classes' own answers.
 */
package com.garvaro.appclone;

import static org.junit.Assert.assertEquals;

import android.os.UserManager;

import com.android.server.am.UserController;
import com.android.server.pm.UserManagerService;
import com.android.server.pm.UserTypeDetails;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;

/** MainHook lifts the clone-profile limits in system_server, and only those. */
@RunWith(XposedStart.Runner.class)
public class MainHookTest {
    private static final String OTHER = "android.os.usertype.profile.MANAGED";

    @Test public void hooksRaiseOnlyCloneLimits() throws Throwable {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.classLoader = getClass().getClassLoader();
        UserTypeDetails clone = new UserTypeDetails(ClonePolicy.CLONE_TYPE, 2, 1);
        // invoke looks up hooks by this Method object, so the same lookup is used for every check.
        var maxAllowed = UserTypeDetails.class.getMethod("getMaxAllowed");
        // Another package installs nothing.
        param.packageName = "com.android.systemui";
        new MainHook().handleLoadPackage(param);
        // 2 is the value passed to the constructor, so no hook was installed for systemui.
        assertEquals(2, XposedBridge.invoke(maxAllowed, clone));

        param.packageName = "android";
        new MainHook().handleLoadPackage(param);
        // After the "android" load, the hook returns 21472 in place of the constructor's 2.
        assertEquals(21472, XposedBridge.invoke(maxAllowed, clone));
        assertEquals(21472, XposedBridge.invoke(UserTypeDetails.class.getMethod("getMaxAllowedPerParent"), clone));
        // Another type with the same limit still reads 2, so the hook decides by the type name.
        assertEquals(2, XposedBridge.invoke(maxAllowed, new UserTypeDetails(OTHER, 2, 1)));
        var canAdd = UserManagerService.class.getMethod("canAddMoreUsersOfType", String.class);
        // The class always returns false, so true here can only come from the hook.
        assertEquals(true, XposedBridge.invoke(canAdd, new UserManagerService(), ClonePolicy.CLONE_TYPE));
        assertEquals(false, XposedBridge.invoke(canAdd, new UserManagerService(), OTHER));
        var canAddProfile = UserManagerService.class.getMethod("canAddMoreProfilesToUser",
                String.class, int.class, boolean.class);
        assertEquals(true, XposedBridge.invoke(canAddProfile, new UserManagerService(), ClonePolicy.CLONE_TYPE, 0, false));
        assertEquals(false, XposedBridge.invoke(canAddProfile, new UserManagerService(), OTHER, 0, false));
        // getMaxSupportedUsers is called static, so the target object is null.
        assertEquals(21472, XposedBridge.invoke(UserManager.class.getMethod("getMaxSupportedUsers"), null));
        UserController controller = new UserController();
        // getDeclaredMethod is needed because setInitialConfig is package-private; unhooked, it
        // would store the 3 passed here.
        XposedBridge.invoke(UserController.class.getDeclaredMethod("setInitialConfig",
                boolean.class, int.class, boolean.class), controller, true, 3, false);
        // The stored field reads 21472 rather than 3, so the hook changed what setInitialConfig
        // keeps.
        assertEquals(21472, XposedHelpers.getObjectField(controller, "mMaxRunningUsers"));
    }
}
