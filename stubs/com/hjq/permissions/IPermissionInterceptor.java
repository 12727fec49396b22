// Stand-in for the XXPermissions library (com.hjq.permissions), which is not served here:
// the steps of a permission request, which an interceptor may wrap with its own UI.
package com.hjq.permissions;

import android.app.Activity;

import java.util.List;

public interface IPermissionInterceptor {
    /** Starts the request, normally through PermissionFragment.beginRequest. */
    void requestPermissions(Activity activity, List<String> allPermissions, OnPermissionCallback callback);

    void grantedPermissions(Activity activity, List<String> allPermissions, List<String> grantedPermissions, boolean all, OnPermissionCallback callback);

    /** never: Android will not ask again for at least one of the denied permissions. */
    void deniedPermissions(Activity activity, List<String> allPermissions, List<String> deniedPermissions, boolean never, OnPermissionCallback callback);
}
