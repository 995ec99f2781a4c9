package com.garvaro.appclone;

/** Identity and support checks for clone profiles. */
public final class ClonePolicy {
    /** Lowest SDK level treated as supporting clone profiles. */
    public static final int MIN_SDK = 33;
    public static final int LIMIT = 21472;
    /** Android user type of clone profiles. */
    public static final String CLONE_TYPE = "android.os.usertype.profile.CLONE";

    private ClonePolicy() {}

    /**
     * Exact string match. A null type returns false.
     */
    public static boolean isCloneType(String userType) {
        return CLONE_TYPE.equals(userType);
    }

    public static boolean supported(int sdk) {
        return sdk >= MIN_SDK;
    }
}
