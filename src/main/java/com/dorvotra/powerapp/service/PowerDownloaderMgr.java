/*
 * Starts file downloads that page script asks for, each on its own thread, and reports the outcome
 * to the page that asked. download registers a DownloadTask under the caller's operID and can show
 * a cancellable progress dialog on the UI thread. It then creates the save path's parent
 * directories and starts a DownloadJob. The job drives NetClient, passes percent progress to the
 * dialog and polls the task's stop flag, which the dialog's cancel button and closeDownload both
 * set. When the download ends, the job calls PowerNet.onDownloadRet with '1' or '2', drops its own
 * map entry and dismisses the dialog.
 */
package com.dorvotra.powerapp.service;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.NetClient;
import com.dorvotra.powerapp.utils.LogUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class PowerDownloaderMgr extends BaseService {
    /**
     * Live tasks keyed by operID. The page-facing calls and the download threads both use this
     * map, so check-then-put and remove are also locked on it.
     */
    private ConcurrentHashMap<Integer, DownloadTask> mMapTask = new ConcurrentHashMap<Integer, DownloadTask>();

    /**
     * 文件下载
     *
     * @param sid        当前界面
     * @param operID     操作id
     * @param url        下载地址
     * @param savePath   下载文件保存路径
     * @param title      进度框标题
     * @param showDialog 是否显示进度框true 显示，false不显示
     */
    @JavascriptInterface
    public void download(int sid, int operID, String url, String savePath, String title, boolean showDialog) {
        DownloadTask task = new DownloadTask();
        synchronized (mMapTask) {
            // A repeated operID is only logged. The new task replaces the old one in the map, and
            // the older thread keeps running but closeDownload can no longer reach it.
            if (mMapTask.containsKey(operID)) {
                LogUtils.e("error", "error: PowerDowloaderMgr.download函数调用时传入了已经存在的operID:" + operID);
            }
            mMapTask.put(operID, task);
        }

        task.url = url;
        task.savePath = savePath;
        task.activity = (WindowActivity) getActivity(sid);
        task.webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
        task.operID = operID;

        WindowActivity ac = (WindowActivity) getActivity(sid);
        if (showDialog) {
            ac.runOnUiThread(new Runnable() { // 页面调用不在UI线程, 对话框须在UI线程创建
                public void run() {
                    // The dialog is built later on the UI thread, so task.progressDialog can still
                    // be null while the job is running; the job's progress and dismiss steps check
                    // for that.
                    task.progressDialog = new ProgressDialog(ac);
                    task.progressDialog.setTitle(title);
                    task.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    task.progressDialog.setMax(100);
                    task.progressDialog.setCanceledOnTouchOutside(false);
                    task.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // This only raises the flag. The download thread sees it when
                                    // NetClient polls needStop.
                                    task.bNeedStop = true;
                                }
                            });
                    task.progressDialog.show();
                }
            });
        }


        // 逐级创建保存路径中的各级目录
        for (int start = savePath.indexOf(File.separator);
             start >= 0;
             start = savePath.indexOf(File.separator, start)
        ) {
            // Step past the separator so the prefix includes it and the next search starts after
            // it. For savePath "/a/b/f.txt" the loop tries "/", "/a/" and "/a/b/", then indexOf
            // returns -1; the file name itself is never made a directory.
            start++;
            String subDir = savePath.substring(0, start);
            File dir = new File(subDir);
            if (!dir.isDirectory()) {
                // mkdir creates one level only, which is why each prefix is made in turn from the
                // root downwards.
                dir.mkdir();
            }
        }

        // The download runs off the calling thread, so download returns to the page straight away.
        task.thread = new Thread(new DownloadJob(task));
        task.thread.start();
    }

    @JavascriptInterface
    public void closeDownload(int sid, int operID){
        // Removing under the same lock that download uses means a stop request reaches whichever
        // task holds the operID at that moment.
        synchronized (mMapTask) {
            DownloadTask task = mMapTask.remove(operID);
            if (task != null) {
                task.bNeedStop = true; // 通知下载线程停止
            }
        }

    }

    /**
     * Per-download state shared by the page call, the UI-thread dialog code and the download
     * thread. bNeedStop is volatile because one thread writes it and the polling download thread
     * reads it.
     */
    private class DownloadTask {
        public String url = "";
        public String savePath = "";
        public WebView webView;
        public WindowActivity activity;
        public Thread thread = null;
        public volatile boolean bNeedStop = false;
        public int operID = 0;
        public ProgressDialog progressDialog;
    }

    private class DownloadJob implements Runnable {
        private DownloadTask mTask;

        public DownloadJob(DownloadTask task) {
            mTask = task;
        }

        public void run() {
            NetClient netClient = new NetClient();
            // downloadFile blocks this thread until it returns. It reports progress through
            // onProcess, shown against the dialog's max of 100, and asks needStop whether to
            // abort.
            boolean ret = netClient.downloadFile(mTask.url,
                    mTask.savePath, new NetClient.FileProcess() {
                        @Override
                        public void onProcess(int percent) {
                            if (mTask.progressDialog != null) {
                                mTask.progressDialog.setProgress(percent);
                            }
                        }

                        @Override
                        public boolean needStop() {
                            return mTask.bNeedStop;
                        }
                    });
            if (ret) {
                // '1' tells the page the download succeeded; '2' tells it that downloadFile
                // returned false.
                String js = "javascript:PowerNet.onDownloadRet(" + mTask.operID + ",'1');";
                mTask.activity.execScript(mTask.webView, js);
            } else {
                String js = "javascript:PowerNet.onDownloadRet(" + mTask.operID + ",'2');";
                mTask.activity.execScript(mTask.webView, js);
            }
            // The two-argument remove deletes the entry only if it still maps to this task. A
            // newer download that reused the operID is left alone, and so is an entry
            // closeDownload already removed.
            mMapTask.remove(mTask.operID, mTask);
            mTask.activity.runOnUiThread(new Runnable() { // 在对话框创建之后关闭
                public void run() {
                    if (mTask.progressDialog != null) {
                        mTask.progressDialog.dismiss();
                    }
                }
            });
        }
    }
}
