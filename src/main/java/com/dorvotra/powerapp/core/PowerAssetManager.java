package com.dorvotra.powerapp.core;

import android.content.Context;
import android.content.res.AssetManager;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares the run dir of the web app: on the first run the pages in the APK's assets are copied
 * there, and later updates are unzipped into it.
 */
public class PowerAssetManager {

	public static String getRunDir(Context context) {
		return new File(context.getFilesDir(), "www").getAbsolutePath() + File.separator;
	}

	/**
	 * Runs on SplashActivity's startup thread. The copy goes to a temporary folder that is renamed
	 * when complete, so an interrupted first run is done again.
	 */
	public static void checkAppRunDir(SplashActivity activity) {
		if (AppDefine.getmRunMode() == 0) {
			return;
		}
		File runDir = new File(getRunDir(activity));
		if (!runDir.isDirectory()) {
			activity.createWaitDlg("首次运行初始化中...");
			File tmpDir = new File(runDir.getPath() + ".tmp");
			copyAssets(activity.getAssets(), "", tmpDir);
			tmpDir.renameTo(runDir);
			activity.closeWaitDlg();
		}
		AppDefine.BASE_PATH = "file://" + runDir.getAbsolutePath() + File.separator;
	}

	private static void copyAssets(AssetManager assets, String path, File dest) {
		try {
			String[] children = assets.list(path);
			if (children != null && children.length > 0) {
				dest.mkdirs();
				for (String child : children) {
					copyAssets(assets, "".equals(path) ? child : path + "/" + child, new File(dest, child));
				}
				return;
			}
			InputStream in = assets.open(path);
			OutputStream out = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			LogUtils.error(e);
		}
	}
}
