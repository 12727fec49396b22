/*
 * Runs one video call. onCreate reads the address and names from the intent, shows them, and joins
 * the room through ChatEngine, which then calls this activity back as its Listener. Each callback
 * becomes a numbered state passed to the pexChat service. Presence changes of any user other than
 * the expected remote one are dropped. The hang-up button only finishes the activity, and
 * onDestroy closes the engine.
 */
package com.dorvotra.xzsnrs.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.utils.LogUtils;
import com.dorvotra.xzsnrs.R;
import com.dorvotra.xzsnrs.service.AnyChatService;

import videochat.ChatEngine;

/**
 * The call screen AnyChatService.startChat opens. States reach the page through
 * AnyChatService.onChatCallback(value, data): 0 connected (ip:port), 1 connection failed or lost
 * (reason), 2 in the room (room), 3 remote user present (user), 4 remote user gone (user),
 * 5 hung up (room).
 */
public class VideoActivity extends Activity implements ChatEngine.Listener {
    private ChatEngine mEngine;
    private String mRoomName;
    private String mRemoteUserName;
    private TextView mRemoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        String ip = getIntent().getStringExtra("ip");
        // A missing port reads 0. onConnected reads it the same way, so the reported address
        // matches the one that was joined.
        int port = getIntent().getIntExtra("port", 0);
        mRoomName = getIntent().getStringExtra("roomName");
        mRemoteUserName = getIntent().getStringExtra("remoteUserName");
        String userName = getIntent().getStringExtra("userName");
        ((TextView) findViewById(R.id.video_local)).setText(userName);
        mRemoteView = (TextView) findViewById(R.id.video_remote);
        findViewById(R.id.video_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEngine = new ChatEngine(this);
        mEngine.join(ip, port, mRoomName, userName);
    }

    @Override
    protected void onDestroy() {
        // Finishing by the button or by back both end the call here, reported once.
        if (mEngine != null) {
            mEngine.close();
            mEngine = null;
            report(5, mRoomName);
        }
        super.onDestroy();
    }

    /**
     * Looks up the service named pexChat on each call and casts it to AnyChatService; a missing
     * service or one of another type throws here.
     */
    private void report(int value, String data) {
        LogUtils.d("VideoActivity", value + " " + data);
        ((AnyChatService) PowerApplication.getInstance().getServiceManagerInstance()
                .getService("pexChat")).onChatCallback(value, data);
    }

    @Override
    public void onConnected() {
        report(0, getIntent().getStringExtra("ip") + ":" + getIntent().getIntExtra("port", 0));
    }

    @Override
    public void onFailed(String reason) {
        report(1, reason);
    }

    @Override
    public void onInRoom(String room) {
        report(2, room);
    }

    @Override
    public void onPresent(String user) {
        // Only the remote user named in the intent updates the view and is reported; a null name
        // from the intent matches no one.
        if (user.equals(mRemoteUserName)) {
            mRemoteView.setText(user);
            report(3, user);
        }
    }

    @Override
    public void onGone(String user) {
        if (user.equals(mRemoteUserName)) {
            mRemoteView.setText("");
            report(4, user);
        }
    }
}
