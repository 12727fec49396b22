// Stand-in for the XXPermissions library (com.hjq.permissions), which is not served here:
// permission names.
package com.hjq.permissions;

public final class Permission {
    public static final String ACCESS_MEDIA_LOCATION = "android.permission.ACCESS_MEDIA_LOCATION";
    public static final String ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
}
