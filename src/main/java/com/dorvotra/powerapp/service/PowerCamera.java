package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.JavascriptInterface;

import com.google.zxing.integration.android.IntentIntegrator;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo, crop, album and QR scan for pages. Each call starts an activity for a result; its
 * handler, called from WindowActivity.onActivityResult, reports to the page that asked through
 * PowerCamera.onPhoto, onCut, onAlbum or onQrScan with a file path (or the scanned text), or ''
 * when nothing came back. Files go to the app's external cache dir.
 */
public class PowerCamera extends BaseService {
    private int mSid = -1;
    private File mFile;

    @JavascriptInterface
    public void takePhoto(int sid) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        start(sid, intent, "photo.jpg", true, WindowActivity.RESULT_PHOTO_GRAPH);
    }

    /** Crops the image at path (a file the FileProvider serves, such as onPhoto's or onAlbum's). */
    @JavascriptInterface
    public void cutImage(int sid, String path) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uriOf(getActivity(sid), new File(path)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        start(sid, intent, "cut.jpg", true, WindowActivity.RESULT_IMG_CUT);
    }

    @JavascriptInterface
    public void openAlbum(int sid) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(sid, intent, "album.jpg", false, WindowActivity.RESULT_OPEN_ALBUM);
    }

    @JavascriptInterface
    public void qrScan(int sid) {
        final Activity ac = getActivity(sid);
        mSid = sid;
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // offers to install a scanner app when none is there
                new IntentIntegrator(ac) {
                    @Override
                    protected void startActivityForResult(Intent intent, int code) {
                        ac.startActivityForResult(intent, WindowActivity.RESULT_QR_SCAN);
                    }
                }.initiateScan(IntentIntegrator.QR_CODE_TYPES);
            }
        });
    }

    /** Photo taken: WindowActivity calls this on RESULT_OK only. */
    public void onActivityResult() {
        callPage(getActivity(mSid), mSid, "PowerCamera.onPhoto", pathIfWritten(mFile));
    }

    public void onActivityCutResult() {
        callPage(getActivity(mSid), mSid, "PowerCamera.onCut", pathIfWritten(mFile));
    }

    public void onActivityOpenAlbum(Intent data) {
        Activity ac = getActivity(mSid);
        callPage(ac, mSid, "PowerCamera.onAlbum", copyToFile(ac, data, mFile));
    }

    public void onActivityQrScan(Intent data) {
        String text = data == null ? null : data.getStringExtra("SCAN_RESULT");
        callPage(getActivity(mSid), mSid, "PowerCamera.onQrScan", text == null ? "" : text);
    }

    private void start(int sid, Intent intent, String name, boolean lend, int code) {
        mSid = sid;
        mFile = start(getActivity(sid), intent, name, lend, code);
    }

    /**
     * Starts the intent for a result and gives the new cache file for its output: lent to the
     * activity through the FileProvider, or only named for a later copy.
     */
    static File start(Activity ac, Intent intent, String name, boolean lend, int code) {
        File file = new File(ac.getExternalCacheDir(), System.currentTimeMillis() + "_" + name);
        if (lend) {
            Uri out = uriOf(ac, file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
            intent.setClipData(ClipData.newRawUri("", out));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        ac.startActivityForResult(intent, code); // no app for it: the page's call throws
        return file;
    }

    static Uri uriOf(Activity ac, File file) {
        return FileProvider.getUriForFile(ac, ac.getPackageName() + ".fileprovider", file);
    }

    static String pathIfWritten(File file) {
        return file != null && file.length() > 0 ? file.getPath() : "";
    }

    /** Copies the content a result points at into file; gives its path, or '' if none came. */
    static String copyToFile(Activity ac, Intent data, File file) {
        if (data == null || data.getData() == null || file == null) {
            return "";
        }
        try {
            InputStream in = ac.getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return file.getPath();
        } catch (Exception e) {
            LogUtils.error(e);
            return "";
        }
    }

    /** Runs func('value') on the page bound to sid. */
    static void callPage(Activity ac, int sid, String func, String value) {
        if (ac != null) {
            ((WindowActivity) ac).execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid),
                    "javascript:" + func + "('" + js(value) + "');");
        }
    }

    /** The text escaped for a quoted script string inside a javascript: address. */
    static String js(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/._-:, ".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            }
        }
        return sb.toString();
    }
}
