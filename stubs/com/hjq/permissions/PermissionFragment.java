// Stand-in for the XXPermissions library (com.hjq.permissions), which is not served here:
// a headless fragment that asks Android for permissions (or opens the settings page) and takes
// the answer.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A headless fragment added by begin carries one request. onCreate opens the app's settings page
 * when a page callback is set, answers at once with all-granted results, or asks Android. The
 * answer removes the fragment, splits the permissions into granted and denied, and reports each
 * non-empty list to the interceptor. A return from settings rechecks the permissions for the page
 * callback.
 */
public final class PermissionFragment extends Fragment {
    private static final int REQUEST_CODE = 1024;
    private ArrayList<String> mPermissions;
    private IPermissionInterceptor mInterceptor;
    private OnPermissionCallback mCallback;
    private OnPermissionPageCallback mPageCallback; // set: this fragment visits the settings page

    public static void beginRequest(Activity activity, ArrayList<String> permissions, IPermissionInterceptor interceptor, OnPermissionCallback callback) {
        begin(activity, permissions, interceptor, callback, null);
    }

    static void begin(Activity activity, ArrayList<String> permissions, IPermissionInterceptor interceptor,
                      OnPermissionCallback callback, OnPermissionPageCallback pageCallback) {
        PermissionFragment f = new PermissionFragment();
        f.mPermissions = permissions;
        f.mInterceptor = interceptor;
        f.mCallback = callback;
        f.mPageCallback = pageCallback;
        // commits later on the UI thread, after the caller has put up its popup
        activity.getFragmentManager().beginTransaction().add(f, null).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (mPageCallback != null) {
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getActivity().getPackageName(), null)), REQUEST_CODE);
        } else if (XXPermissions.getDenied(getActivity(), mPermissions).isEmpty()) {
            // all granted already: answer at once (an int[] of zeros is all PERMISSION_GRANTED)
            onRequestPermissionsResult(REQUEST_CODE, mPermissions.toArray(new String[0]), new int[mPermissions.size()]);
        } else {
            requestPermissions(mPermissions.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
        boolean never = false;
        for (String p : mPermissions) {
            int i = Arrays.asList(permissions).indexOf(p); // a cancelled request answers with no permissions
            if (i >= 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(p);
            } else {
                denied.add(p);
                never |= !activity.shouldShowRequestPermissionRationale(p);
            }
        }
        if (!granted.isEmpty()) mInterceptor.grantedPermissions(activity, mPermissions, granted, denied.isEmpty(), mCallback);
        if (!denied.isEmpty()) mInterceptor.deniedPermissions(activity, mPermissions, denied, never, mCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (XXPermissions.getDenied(activity, mPermissions).isEmpty()) mPageCallback.onGranted();
        else mPageCallback.onDenied();
    }
}
