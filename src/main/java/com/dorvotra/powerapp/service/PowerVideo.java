package com.dorvotra.powerapp.service;

import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.File;

/**
 * Video capture for pages: the camera app stores the video and returns its address, which is
 * copied to a cache file and reported to the page that asked as PowerVideo.onVideo('path'), or
 * '' when nothing came back.
 */
public class PowerVideo extends BaseService {
    private int mSid = -1;
    private File mFile;

    @JavascriptInterface
    public void getVideo(int sid) {
        mSid = sid;
        mFile = PowerCamera.start(getActivity(sid), new Intent(MediaStore.ACTION_VIDEO_CAPTURE), "video.mp4", false,
                WindowActivity.RESULT_GET_VIDEO);
    }

    /** WindowActivity calls this on RESULT_OK only. */
    public void onActivityResult(Intent data) {
        PowerCamera.callPage(getActivity(mSid), mSid, "PowerVideo.onVideo",
                PowerCamera.copyToFile(getActivity(mSid), data, mFile));
    }
}
