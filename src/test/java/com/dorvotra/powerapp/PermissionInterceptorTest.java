/*
 * Checks how PermissionInterceptor shapes an XXPermissions request on a WindowActivity. While
 * Android's dialog is up it shows a PermissionsTipPopup with the explanation text, and on a grant
 * it removes the popup and lets the callback run. A soft denial of background location gives a
 * toast, while a lasting denial offers PermissionsFailTip, which opens the app's settings page and
 * checks again on return. Robolectric stands in for the system: each request surfaces as a
 * started-for-result intent, and answer() feeds back the result in the form the system returns it.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.popup.PermissionsFailTip;
import com.dorvotra.powerapp.popup.PermissionsTipPopup;
import com.dorvotra.powerapp.utils.PermissionInterceptor;
import com.dorvotra.xzsnrs.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionInterceptorTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Made fresh in setUp for each test; every request and popup lookup goes through it.
     */
    private WindowActivity activity;
    /**
     * Each callback appends one line, so the list records the order and number of outcomes.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // A root window on index.html, run through setup and the looper so it is fully up before
        // any request.
        activity = Robolectric.buildActivity(WindowActivity.class,
                new Intent().putExtra("winid", "root").putExtra("winurl", "index.html")).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void request(String permission) {
        // Every request uses the camera explanation string whatever permission is asked, so the
        // popups' text is checked against it.
        XXPermissions.with(activity).permission(permission)
                .interceptor(new PermissionInterceptor().setMsgID(R.string.permissionCameraExplain))
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        results.add("granted " + permissions + " " + all);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        results.add("denied " + permissions + " " + never);
                    }
                });
        // Runs the looper so the request reaches the point of asking Android and the tip popup is
        // added.
        idle();
    }

    /** The activity Android was last asked to start for a result; its action is checked. */
    private Intent started(String action) {
        // Takes the next unread started-for-result entry, so each call uses one up and they are
        // read in the order they were started.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        return started.intent;
    }

    /** Answers Android's permission dialog the way the system returns it to the asking fragment. */
    private void answer(String permission, int grant) {
        // The request intent is passed back with one name, one result and RESULT_OK.
        Intent asked = started(PackageManager.ACTION_REQUEST_PERMISSIONS);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        idle();
    }

    private <T extends View> T popup(Class<T> type) {
        // Popups are added as direct children of android.R.id.content; only that level is scanned,
        // giving the first of the type or null.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        return null;
    }

    @Test
    public void tipWhileAskingThenGrantedGoesOnAndBackgroundLocationDeniedToasts() {
        request(CAMERA);
        PermissionsTipPopup tip = popup(PermissionsTipPopup.class);
        assertEquals(activity.getString(R.string.permissionCameraExplain),
                ((TextView) tip.findViewById(R.id.permission_msg)).getText().toString());
        // The grant is recorded in the shadow application before answering, so a later check of
        // the permission sees it too.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        answer(CAMERA, PackageManager.PERMISSION_GRANTED);
        assertNull(popup(PermissionsTipPopup.class));
        // all is true because the one permission asked was granted.
        assertEquals("[granted [" + CAMERA + "] true]", results.toString());

        // denied, but Android may still ask again: a toast for background location, no settings popup
        String bg = Permission.ACCESS_BACKGROUND_LOCATION;
        // A true rationale means Android may ask again, which the callback reports as never =
        // false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(bg, true);
        request(bg);
        answer(bg, PackageManager.PERMISSION_DENIED);
        assertEquals("denied [" + bg + "] false", results.get(1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("后台定位"));
        assertNull(popup(PermissionsTipPopup.class));
        assertNull(popup(PermissionsFailTip.class));
    }

    @Test
    public void deniedForGoodOffersSettingsAndRechecksOnReturn() {
        request(CAMERA);
        answer(CAMERA, PackageManager.PERMISSION_DENIED);
        // With no rationale set, a denial counts as lasting (never = true), and the tip gives way
        // to PermissionsFailTip, whose hint ends with the explanation.
        assertEquals("[denied [" + CAMERA + "] true]", results.toString());
        assertNull(popup(PermissionsTipPopup.class));
        PermissionsFailTip fail = popup(PermissionsFailTip.class);
        assertTrue(((TextView) fail.findViewById(R.id.permission_hint)).getText().toString()
                .endsWith(activity.getString(R.string.permissionCameraExplain)));

        // the button opens the app's settings page; back from it still denied: offered again
        fail.findViewById(R.id.permission_setting).performClick();
        idle();
        // The fail popup is removed as soon as the settings page is opened.
        assertNull(popup(PermissionsFailTip.class));
        Intent settings = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Settings returns RESULT_CANCELED in both cases here, so the outcome depends on the
        // permission's state: still denied brings the popup back.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        fail = popup(PermissionsFailTip.class);
        assertNotNull(fail);

        // granted there: the request goes on
        fail.findViewById(R.id.permission_setting).performClick();
        idle();
        settings = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Granting before the return makes the recheck pass; the popup stays away and the callback
        // gets a second, granted result.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(popup(PermissionsFailTip.class));
        assertEquals("granted [" + CAMERA + "] true", results.get(1));
    }
}
