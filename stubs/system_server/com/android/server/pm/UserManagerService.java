// Stand-in for system_server's class of this name (system_server is not available here); only what
// MainHook hooks. It answers as a device that has reached its user limits.
package com.android.server.pm;

/** User limit checks. */
public class UserManagerService {
    public boolean canAddMoreUsersOfType(String userType) {
        return false;
    }

    public boolean canAddMoreProfilesToUser(String userType, int userId,
            boolean allowedToRemoveOne) {
        return false;
    }
}
