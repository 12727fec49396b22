/*
 * Wraps the AliveDetect liveness engine as a process-wide singleton that walks a user through a
 * sequence of poses, frame by frame. The caller loads the models once and sets a listener. It then
 * starts a session with one of the setAliveParam overloads and feeds each camera frame to
 * AEYE_Alive_DetectVIS. Once a session has ended, the detect call returns ERROR_END. Engine inputs
 * and outputs pass through small arrays that are read back after each call. The listener chooses
 * each next pose and receives per-frame values and the final result.
 */
package com.syrirex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.syrirex.android.config.ConfigData;
import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.android.face.AliveDetect;

public class AEFaceAlive {
    private AEFaceInfo mInfo;
    private AEFaceAliveListener mListener = null;
    private AEFaceAliveOnlineListener mOnlineListener = null;
    private int mOnlineTotal = 0;
    private int mOnlineOut = 0;
    private int mCurPose = -1;
	/**
	 * Threshold level from 1 to 3. It selects a row of poseThresholdLevel when no custom
	 * thresholds are set.
	 */
	private int mLevel = 2;

    private static AEFaceAlive mInstance = null;

    /**
     * Created on the first call; every later call returns the same object, so all callers share
     * one session state.
     */
    public static AEFaceAlive getInstance() {
        if (mInstance == null) {
            mInstance = new AEFaceAlive();
        }
        return mInstance;
    }

    public static final int POSE_FACE_LEFT = 1;
    public static final int POSE_FACE_RIGHT = 2;
    public static final int POSE_FACE_SHAKE = 2;
    public static final int POSE_FACE_UP = 3;
    public static final int POSE_FACE_DOWN = 4;
    public static final int POSE_MOUTH_OPEN = 5;
    public static final int POSE_EYE_BLINK = 6;

    public static final int THRESHOLD_DOWNPRE = 0;
    public static final int THRESHOLD_DOWNMAXMIN = 1;
    public static final int THRESHOLD_UP = 2;
    public static final int THRESHOLD_LEFTRIGHT = 3;
    public static final int THRESHOLD_MOUTHCLOSE = 4;
    public static final int THRESHOLD_MOUTHOPEN = 5;
    public static final int THRESHOLD_EYECLOSE = 6;
    public static final int THRESHOLD_EYEOPEN = 7;
    public static final int THRESHOLD_NUM = 8;


    private static final int FALSE = 0;
    private static final int TRUE = 1;

    public static final int ERROR_PARAM = -31;
    public static final int ERROR_END = -32;
    public static final int RETURN_NEXT = 10;

    private int getFaceDet;


    /**
     * Copies the three model files out of raw resources and loads them, then resets the pose and
     * the first-frame flag. Custom thresholds are accepted only if exactly THRESHOLD_NUM (8)
     * values are given; otherwise any earlier set is kept.
     */
    public long AEYE_Alive_InitVIS(Context context, Bundle options) {
        String facepose_model = ConfigData.copyRawFileToDest(context, "facepose_model", "dat");
        String blinkmouth_model = ConfigData.copyRawFileToDest(context, "blinkmouth_model", "dat");
        String markmodelp21v7s5_model = ConfigData.copyRawFileToDest(context, "markmodelp21v7s5", "dat");
        long result = AliveDetect.getInstance().InitAliveModel(facepose_model, blinkmouth_model, markmodelp21v7s5_model);
		Log.d("AEYE", "AEFaceAlive AEYE_Alive_InitVIS " + result);
        mCurPose = POSE_FACE_LEFT - 1;
        isFirst = true;
        if (options != null && options.containsKey("threshold")) {
            double[] threshold = options.getDoubleArray("threshold");
            if (threshold.length == THRESHOLD_NUM) {
                poseThreshold = threshold;
            }
        }
        return result;
    }

    public String AEYE_Alive_GetVersionVIS() {
        return AliveDetect.getInstance().getVersion();
    }

    /**
     * Starts a session for nCnt detections and clears custom thresholds, so the first frame takes
     * them from mLevel. If a listener is set, it chooses the first pose.
     */
    public void AEYE_Alive_setAliveParamVIS(int nCnt) {
        pIsFirst[0] = 1;
        isFirst = true;
        mEnd = false;
        poseThreshold = null;
        if (mListener != null) {
            mCurPose = mListener.onAlivePose(POSE_FACE_LEFT - 1, 0, null);
            pQulityMSG[0] = mCurPose;
        }
        pDetectTimes[0] = nCnt;
    }

	public void AEYE_Alive_setAliveParamVIS(int nCnt,int nLevel) {
        pIsFirst[0] = 1;
        isFirst = true;
        mEnd = false;
        poseThreshold = null;
        if (mListener != null) {
            mCurPose = mListener.onAlivePose(POSE_FACE_LEFT - 1, 0, null);
            pQulityMSG[0] = mCurPose;
        }
        pDetectTimes[0] = nCnt;
		// A level outside 1 to the number of threshold rows (3) is ignored after the reset; for
		// example, nLevel 4 leaves mLevel as it was.
		if (nLevel < 1 || nLevel > poseThresholdLevel.length) {
			return;
		}

        pMSGInfo[0] = nLevel;
		mLevel = nLevel;
    }

    public void AEYE_Alive_setAliveParamVIS(int nCnt, Bundle options) {
        pIsFirst[0] = 1;
        isFirst = true;
        mEnd = false;
        poseThreshold = null;
        if (mListener != null) {
            mCurPose = mListener.onAlivePose(POSE_FACE_LEFT - 1, 0, null);
            pQulityMSG[0] = mCurPose;
        }
        pDetectTimes[0] = nCnt;
        if (options != null && options.containsKey("threshold")) {
            double[] threshold = options.getDoubleArray("threshold");
            if (threshold.length == THRESHOLD_NUM) {
                poseThreshold = threshold;
            }
        }

    }

    public void AEYE_Alive_setAliveListenerVIS(AEFaceAliveListener listener) {
        mListener = listener;
    }

    /**
     * One-element arrays passed to AliveDetect, with results read back from them after the call.
     * pQulityMSG carries the current pose into the engine.
     */
    private int[] pQulityMSG = new int[]{1};
    private int[] pAliveStatus = new int[]{1};
    private int[] pIsFirst = new int[]{1};
    private int[] pDetectTimes = new int[]{1};
    private int[] pMSGInfo = new int[]{1};
    private int[] pFaceInfo = new int[40];
    private double[] poseValue = new double[]{1};
    private double[] poseThreshold = null;

	// threshold sets for levels 1..3
	private final double[][] poseThresholdLevel = {{-0.24,-0.28,0.1545,0.2,1.2,-0.25,-2.8,0.55},
													{-0.28,-0.32,0.1745,0.25,1.3,-0.55,-3.0,0.75},
													{-0.32,-0.35,0.1919,0.3,1.4,-0.75,-3.2,0.95}};
    private boolean mEnd = false;

    private boolean isFirst = true;

    public long AEYE_Alive_DetectVIS(int[] pYUV, int imgW, int imgH, Rect rectFaceArray, Object userData) {
        if (mEnd) {
            return ERROR_END;
        }
        if (rectFaceArray != null) {
            pFaceInfo[0] = rectFaceArray.left;
            pFaceInfo[1] = rectFaceArray.right;
            pFaceInfo[2] = rectFaceArray.top;
            pFaceInfo[3] = rectFaceArray.bottom;
            getFaceDet = 1;// 人脸是否存在
        } else {
            getFaceDet = 0;// 人脸是否存在
        }
        pMSGInfo[0] = mLevel;
        // Reset before each frame, so the value read after the engine call is that call's status.
        pAliveStatus[0] = -1;
        // The first frame after a reset only settles the thresholds and returns RETURN_NEXT
        // without running detection. For example, with mLevel 2 and no custom set, it takes row
        // index 1.
        if (isFirst) {
            isFirst = false;
            if (poseThreshold == null) {
				poseThreshold = poseThresholdLevel[pMSGInfo[0] - 1];
            }
        } else {
			long result = AliveDetect.getInstance().DetectAliveStatus(pIsFirst, getFaceDet, pQulityMSG,
																		pAliveStatus, poseValue, pYUV, imgW, imgH,
																		pFaceInfo, pDetectTimes, pMSGInfo, poseThreshold);
			Log.d("AEYE", "pAliveStatus "+pAliveStatus[0]);

			// 0: 活体检测结束，且成功
			// 1: 失败
			// -1 / -2: 未结束，继续下一帧
			if (pAliveStatus[0] == -1 || pAliveStatus[0] == -2) {

                // Status -1 or -2 means the session isn't finished. While pIsFirst isn't TRUE, the
                // listener gets a frame value: blink and mouth poses report pMSGInfo[0], and the
                // others report poseValue[0].
                if (pIsFirst[0] != TRUE) {

                    if (mListener != null) {
						if (mCurPose == POSE_EYE_BLINK || mCurPose == POSE_MOUTH_OPEN) {
							mListener.onAliveFrame(mCurPose, pMSGInfo[0], userData);
						} else {
							mListener.onAliveFrame(mCurPose, poseValue[0], userData);
						}
                    }
					return result;
                } else {
                    // 指令状态
                    if (mListener == null) {
                        return result;
                    }

                    // When pIsFirst is TRUE, the listener picks the next pose, which is passed to
                    // the engine through pQulityMSG. RETURN_NEXT is returned.
                    if (mCurPose == POSE_EYE_BLINK || mCurPose == POSE_MOUTH_OPEN) {
						mCurPose = mListener.onAlivePose(mCurPose, pMSGInfo[0], userData);
					} else {
						mCurPose = mListener.onAlivePose(mCurPose, poseValue[0], userData);
					}
                    pQulityMSG[0] = mCurPose;
					return RETURN_NEXT;
                }

            } else if (pAliveStatus[0] == 0) { // 活体检测完成 成功
                // Status 0 ends the session with success: a last frame value, then
                // onAliveFinish(0). mEnd is set even without a listener, so later frames return
                // ERROR_END.
                if (mListener != null) {
					mListener.onAliveFrame(mCurPose, poseValue[0], userData);

					mListener.onAliveFinish(0, userData);
                }
				mEnd = true;
            } else if (pAliveStatus[0] == 1) {
                if (mListener != null) {
                    mListener.onAliveFinish(1, userData);
                }
                mEnd = true;
            }
            return result;
        }
		return RETURN_NEXT;
    }

    /**
     * Releases the models and always returns 0.
     */
    public int AEYE_Alive_DestoryVIS() {
        AliveDetect.getInstance().UnInitAliveModel();
        return 0;
    }
}
