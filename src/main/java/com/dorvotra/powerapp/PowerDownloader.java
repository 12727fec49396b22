/*
 * Script-callable download service. A page passes a window id, an operation id, a URL and a target
 * path. The service creates missing folders, shows a blocking progress dialog and downloads
 * through OkhttpDownloader. It then reports back to the same page by calling
 * PowerNet.onDownloadRet with the operation id and '1' for success or '2' for failure.
 */
package com.dorvotra.powerapp;

import android.app.ProgressDialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PowerDownloader extends BaseService {

	private Map saveParam = new HashMap();

	@JavascriptInterface
	public void download(int sid, int operID, String url, String savePath, String sTip, boolean bShowProgress) {
		saveParam.put("sid", sid);
		saveParam.put("operID", operID);
		saveParam.put("url", url);
		saveParam.put("savePath", savePath);
		saveParam.put("sTip", sTip);
		saveParam.put("bShowProgress", bShowProgress);
		downloadFile(sid, operID, url, savePath, sTip, bShowProgress);
	}

	@JavascriptInterface
	public void closeDownload(int sid, int operID) {

	}

	private void downloadFile(int sid, int operID, String url, String savePath, String sTip, boolean bShowProgress) {
		// 先判断文件路径是否存在，文件夹不存在则自动创建
		int pos = savePath.indexOf(File.separator);
		// Stops at each separator in turn and creates that prefix as a folder, because mkdir makes
		// only one level. For "a/b/c.apk" it tries "a/" and then "a/b/". The last segment after
		// the final separator is never made into a folder.
		while (pos >= 0) {
			pos++;
			String tmp = savePath.substring(0, pos);
			File f = new File(tmp);
			if (!f.isDirectory()) {
				f.mkdir();
			}
			pos = savePath.indexOf(File.separator, pos);
		}
		final WindowActivity activity = (WindowActivity) getActivity(sid);
		final WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		final ProgressDialog progressDialog = new ProgressDialog(activity);// 进度条，在下载的时候实时更新进度，提高用户友好度
		// The dialog can't be cancelled, so it stays up until the success or failure callback
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setTitle(sTip);
		progressDialog.show();

		OkhttpDownloader client = new OkhttpDownloader();
		client.downLoadFile(url, savePath, "apk", new ReqProgressCallBack<File>() {

			@Override
			public void onProgress(long total, long current) {
				// The value from MathUtils.getPercent is shown against the dialog maximum of 100
				// set above.
				int i = MathUtils.getPercent(current, total);
				progressDialog.setProgress(i);
			}

			@Override
			public void onReqSuccess(File result) {
				progressDialog.dismiss();

				String js = "javascript:PowerNet.onDownloadRet(" + operID + ",'1');";
				activity.execScript(webView, js);
			}

			@Override
			public void onReqFailed(Exception e) {
				progressDialog.dismiss();

				String js = "javascript:PowerNet.onDownloadRet(" + operID + ",'2');";
				activity.execScript(webView, js);
			}
		});
	}
}
