// Stand-in for system_server's class of this name (system_server is not available here); only what
// MainHook hooks and the Xposed example calls.
package com.android.server.pm;

/** A user type and its limits. */
public final class UserTypeDetails {
    private final String mName;
    private final int mMaxAllowed;
    private final int mMaxAllowedPerParent;

    public UserTypeDetails(String name, int maxAllowed, int maxAllowedPerParent) {
        mName = name;
        mMaxAllowed = maxAllowed;
        mMaxAllowedPerParent = maxAllowedPerParent;
    }

    public int getMaxAllowed() {
        return mMaxAllowed;
    }

    public int getMaxAllowedPerParent() {
        return mMaxAllowedPerParent;
    }
}
