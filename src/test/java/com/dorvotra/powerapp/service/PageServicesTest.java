package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorvotra.powerapp.PowerUpdate;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import vpnclient.VpnGateway;

public class PageServicesTest extends PageTestBase {

    private IntentForResult started(String action, int code) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(code, started.requestCode);
        return started;
    }

    /** The path a callback gave the page. */
    private static String pathIn(String script) {
        return script.substring(script.indexOf("('") + 2, script.lastIndexOf("')"));
    }

    @Test
    public void photoAndCropReachThePage() throws Exception {
        PowerCamera camera = page("pexCamera");
        camera.takePhoto(sid);
        IntentForResult photo = started(MediaStore.ACTION_IMAGE_CAPTURE, WindowActivity.RESULT_PHOTO_GRAPH);
        Uri out = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(activity.getPackageName() + ".fileprovider", out.getAuthority());
        File file = new File(activity.getExternalCacheDir(), out.getLastPathSegment());
        Files.write(file.toPath(), new byte[] {1}); // what the camera app writes
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:javascript:PowerCamera.onPhoto('" + PowerCamera.js(file.getPath()) + "');", script("onPhoto"));

        camera.cutImage(sid, file.getPath());
        IntentForResult cut = started("com.android.camera.action.CROP", WindowActivity.RESULT_IMG_CUT);
        assertEquals(out, cut.intent.getData());
        shadowOf(activity).receiveResult(cut.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:javascript:PowerCamera.onCut('');", script("onCut"));
    }

    @Test
    public void qrScanGivesTheEscapedText() throws Exception {
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        ((PowerCamera) page("pexCamera")).qrScan(sid);
        IntentForResult started = started(scan.getAction(), WindowActivity.RESULT_QR_SCAN);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a'b%\n"));
        assertEquals("javascript:javascript:PowerCamera.onQrScan('a\\u0027b\\u0025\\u000a');", script("onQrScan"));
    }

    @Test
    public void videoAndAlbumCopyWhatTheAppGives() throws Exception {
        Uri stored = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(stored, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        ((PowerVideo) page("pexVideo")).getVideo(sid);
        IntentForResult video = started(MediaStore.ACTION_VIDEO_CAPTURE, WindowActivity.RESULT_GET_VIDEO);
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(stored));
        assertEquals(3, new File(pathIn(script("PowerVideo.onVideo"))).length());

        PowerCamera camera = page("pexCamera");
        camera.openAlbum(sid);
        IntentForResult album = started(Intent.ACTION_PICK, WindowActivity.RESULT_OPEN_ALBUM);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.intent.getData());
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {4, 5}));
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(2, new File(pathIn(script("onAlbum"))).length());
    }

    @Test
    public void cancelledPhotoOrVideoGivesNoCallback() throws Exception {
        ((PowerCamera) page("pexCamera")).takePhoto(sid);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ((PowerVideo) page("pexVideo")).getVideo(sid);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        assertFalse(script("").startsWith("javascript:"));
    }

    @Test
    public void vpnLoginAndLogoutReachThePage() throws Exception {
        startServer(VpnGateway::main, 9510);
        PowerVpn vpn = page("pexVpn");
        vpn.login(sid);
        assertEquals("javascript:javascript:PowerVpn.onState(1);", script("onState(1)"));
        vpn.logout(sid);
        assertEquals("javascript:javascript:PowerVpn.onState(0);", script("onState(0)"));
    }

    @Test
    public void widgetOneServesThePage() throws Exception {
        PowerWidgetOne widget = page("pexWidgetOne");
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("0", widget.isPushEnabled(sid));
        String base = widget.getBasePath(sid, "www");
        File zip = new File(base, "app.zip");
        zip(zip, "js/a.js");
        assertEquals(1, widget.unzip(sid, zip.getPath()));
        assertTrue(new File(base, "js/a.js").isFile());
        widget.installApp(sid, base + "app.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(activity.getPackageName() + ".fileprovider", install.getData().getAuthority());
        widget.dial(sid, "10086");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        widget.sendSms(sid, "10086", "hi");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        widget.sendSms(sid, "", "hi");
        assertEquals("vnd.android-dir/mms-sms", shadowOf(activity).getNextStartedActivity().getType());
        widget.openUrl(sid, "https://127.0.0.1/a");
        assertEquals("https://127.0.0.1/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("1", widget.openSysSetting(sid));
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        widget.reboot(sid);
        assertEquals(Intent.ACTION_MAIN, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(new File(activity.getFilesDir(), "www").getPath() + "/", widget.getAppBasePath(sid));
        assertEquals("1", widget.getPlatform(sid));
    }

    @Test
    public void zxingScanResultReachesThePageAndCancelToasts() throws Exception {
        scanResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a\"b"));
        assertEquals("javascript:javascript:PowerCamera.onScanCode(\"a\\\"b\");", script("onScanCode"));
        scanResult(Activity.RESULT_CANCELED, null);
        assertEquals("扫码取消", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private void scanResult(int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    private static void zip(File zip, String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(1);
        }
    }

    @Test
    public void pathsFromThePageStayInsideTheirFolder() throws Exception {
        PowerWidgetOne widget = page("pexWidgetOne");
        assertThrows(IllegalArgumentException.class, () -> widget.getBasePath(sid, "../x"));
        assertThrows(IllegalArgumentException.class, () -> widget.getBasePath(sid, "a/../../x"));
        File zip = new File(widget.getBasePath(sid, "www"), "bad.zip");
        zip(zip, "../../evil.txt");
        assertEquals(0, widget.unzip(sid, zip.getPath()));
        assertFalse(new File(zip.getParentFile().getParentFile().getParentFile(), "evil.txt").exists());
    }

    @Test
    public void deviceIdIsStoredThenTelephonyThenUuid() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRIVILEGED_PHONE_STATE");
        PowerWidgetOne widget = page("pexWidgetOne");
        PowerStorage storage = page("pexStorage");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860001");
        assertEquals("860001", widget.getDeviceID(sid));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860002");
        assertEquals("860001", widget.getDeviceID(sid));
        storage.setItem(sid, "USER_DEVICE_ID", "000");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("0000");
        String uuid = widget.getDeviceID(sid);
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f-]{27}"));
        assertEquals(uuid, storage.getItem(sid, "USER_DEVICE_ID"));
    }

    @Test
    public void updateGivesTheVersionToThePage() throws Exception {
        PowerUpdate update = page("pexUpdate");
        update.getCurVersionName(sid);
        assertEquals("javascript:javascript:PowerUpdate.onStateVersionName('1.0.0');", script("VersionName"));
        update.getCurVersionCode(sid);
        assertEquals("javascript:javascript:PowerUpdate.onStateVersionCode('1');", script("VersionCode"));
    }

    @Test
    public void logWritesThePageLinesToLogcat() {
        LogUtils.isDebug = true;
        try {
            ((PowerLog) page("pexLog")).warn("page says hi");
        } finally {
            LogUtils.isDebug = false;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JAVASCRIPT");
        assertEquals("page says hi", logs.get(logs.size() - 1).msg);
        assertEquals(Log.WARN, logs.get(logs.size() - 1).type);
    }

    @Test
    public void voiceRecordsAndPlaysBack() throws Exception {
        PowerVoice voice = page("pexVoice");
        voice.record(sid);
        voice.stopRecord(sid);
        String path = new File(activity.getExternalCacheDir(), "record.3gp").getAbsolutePath();
        assertEquals("javascript:javascript:PowerVoice.onGetVoice(\"" + path + "\");", script("onGetVoice"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        voice.play(sid, path);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("javascript:javascript:PowerVoice.onPlayEnd();", script("onPlayEnd"));

        voice.record(sid);
        MediaRecorder first = ReflectionHelpers.getField(voice, "mRecorder");
        voice.record(sid); // again before stopRecord: the first recorder lets the microphone go
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        voice.play(sid, path);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // playback ends after its window is gone
    }

    @Test
    public void fingerprintGivesEveryCallbackCode() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        PowerFingerprint fingerprint = page("pexFingerprint");
        sensor.setIsHardwareDetected(false);
        fingerprint.login(sid);
        assertEquals("javascript:fingerCallBack(5)", script("fingerCallBack(5)"));
        sensor.setIsHardwareDetected(true);
        fingerprint.login(sid);
        assertEquals("javascript:fingerCallBack(4)", script("fingerCallBack(4)"));
        sensor.setDefaultFingerprints(1);
        fingerprint.login(sid);
        script("");
        sensor.authenticationSucceeds();
        assertEquals("javascript:fingerCallBack(2)", script("fingerCallBack(2)"));
        fingerprint.login(sid);
        script("");
        sensor.authenticationFails();
        assertEquals("javascript:fingerCallBack(3)", script("fingerCallBack(3)"));
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked");
        assertEquals("javascript:fingerCallBack(0)", script("fingerCallBack(0)"));
        callback.onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST, "too fast");
        assertEquals("javascript:fingerCallBack(1)", script("fingerCallBack(1)"));
        fingerprint.cancel(); // the cancelled sensor's error is not the page's
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "cancelled");
        assertEquals("javascript:fingerCallBack(1)", script(""));
    }

    @Test
    public void locationCallsThePageFunctionWithTheFix() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        PowerLocation location = page("pexLocation");
        location.openLocation(sid, "onFix");
        String js = script("onFix(");
        location.closeLocation(sid);
        assertTrue(js.endsWith(":onFix(39.9,116.4,'null','null','null');"));
    }
}
