// Stand-in for system_server's class of this name (system_server is not available here); only what
// MainHook hooks.
package com.android.server.am;

/** Receives the user configuration; keeps the max running users it was given. */
public class UserController {
    private int mMaxRunningUsers;

    void setInitialConfig(boolean userSwitchUiEnabled, int maxRunningUsers,
            boolean delayUserDataLocking) {
        mMaxRunningUsers = maxRunningUsers;
    }
}
