/*
 * Records microphone audio and plays audio files for a page, reporting results through PowerVoice
 * script callbacks. record writes AMR-NB audio into a 3GP file in the activity's external cache,
 * and stopRecord passes that path to onGetVoice. A recording error or prepare failure sends an
 * empty path instead. play prepares a MediaPlayer synchronously and calls onPlayEnd when playback
 * completes or fails to start, while stopPlay only releases the player. At most one recorder and
 * one player are held, and the sid of the latest call decides which window receives every
 * callback.
 */
package com.dorvotra.powerapp.service;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.utils.LogUtils;

import java.io.IOException;

public class PowerVoice extends BaseService {
    private int mCurrentSid = -1;
    private String mTmpVoicePath ="";
    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;

    @JavascriptInterface
    public void record(int sid){
        mCurrentSid = sid;
        // Every recording goes to the same record.3gp, so a new recording overwrites the file an
        // earlier onGetVoice pointed to.
        mTmpVoicePath = getActivity(mCurrentSid).getExternalCacheDir().getAbsolutePath()+"/record.3gp";

        if(mRecorder != null) mRecorder.release(); // 上一次未停止的录音
        mRecorder = null;
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare and start. Calling these out of order throws
        // IllegalStateException.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mTmpVoicePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                mr.release(); // 出错后不能再stop
                mRecorder = null;
                // mCurrentSid is read when the error happens, so the empty path goes to whichever
                // window made the latest call, even a play call.
                WindowActivity ac = (WindowActivity)getActivity(mCurrentSid);
                if(ac != null){
                    ac.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                            "javascript:"+"PowerVoice.onGetVoice(\"\");");
                }
            }
        });
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            LogUtils.e("PowerVoice Error", "prepare() failed");
            WindowActivity ac = (WindowActivity)getActivity(mCurrentSid);
            if(ac != null){
                ac.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                        "javascript:"+"PowerVoice.onGetVoice(\"\");");
            }
            // 准备失败时不能再开始录音
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mRecorder.start();
    }

    @JavascriptInterface
    public void stopRecord(int sid){
        mCurrentSid = sid;
        // If there is no active recorder, for example because an error already released it,
        // nothing is stopped and no path is sent.
        if(mRecorder == null) return;
        // stop comes before release so the file is finalised before its path is handed to the
        // page.
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        WindowActivity ac = (WindowActivity)getActivity(mCurrentSid);
        if(ac != null){
            ac.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                    "javascript:"+"PowerVoice.onGetVoice(\""+mTmpVoicePath+"\");");
        }
    }

    @JavascriptInterface
    public void play(int sid,String path){
        if(mPlayer != null) mPlayer.release(); // 上一次的播放器
        mPlayer = new MediaPlayer();
        // 1 on both channels is the player's full volume.
        mPlayer.setVolume(1,1);
        mCurrentSid = sid;
        try {
            mPlayer.setDataSource(path);
            // prepare blocks until the source is ready, so play returns only after the file has
            // loaded.
            mPlayer.prepare();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    WindowActivity ac = (WindowActivity)getActivity(mCurrentSid);
                    if(ac != null){
                        ac.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                                "javascript:PowerVoice.onPlayEnd();");
                    }
                }
            });
            mPlayer.start();
        } catch (IOException e) {
            // The page gets onPlayEnd for a failed start too, so it can handle both outcomes the
            // same way.
            LogUtils.e("PowerVoice Play Error", "播放失败");
            mPlayer.release();
            mPlayer = null;
            WindowActivity ac = (WindowActivity)getActivity(mCurrentSid);
            if(ac != null){
                ac.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                        "javascript:"+"PowerVoice.onPlayEnd();");
            }
        }
    }
    @JavascriptInterface
    public void stopPlay(int sid){
        // Releasing stops playback without the completion listener firing, so onPlayEnd is not
        // sent here.
        if(mPlayer == null) return;
        mPlayer.release();
        mPlayer = null;
    }
}
