// Stand-in for the face SDK's listener, which is not served here.
package com.syrirex.face;

public interface AEFaceInterface {
    void onStart(int code, String message);

    void onProcess(int code, String message);

    void onPrompt(int code, String message);

    /** code 0 with the recognition result. */
    void onFinish(int code, String result);
}
