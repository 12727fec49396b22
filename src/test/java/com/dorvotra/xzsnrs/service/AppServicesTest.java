package com.dorvotra.xzsnrs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.dorvotra.powerapp.service.PageTestBase;
import com.dorvotra.xzsnrs.R;
import com.dorvotra.xzsnrs.activity.VideoActivity;

import essclib.pingan.ai.request.biap.Biap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import videochat.RoomServer;

/** The chat, e-social-security card and face services as a page calls them. */
public class AppServicesTest extends PageTestBase {
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Runs the main looper until a script holding text reaches the page. */
    private String awaitScript(String text) throws InterruptedException {
        String js = script(text);
        assertTrue("no script with " + text + ", last: " + js, js != null && js.contains(text));
        return js;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private Intent startChat(int port) {
        ((AnyChatService) page("pexChat")).startChat(sid, HOST, port, "alice", "bob", "room1");
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void chatJoinsRoomSeesRemoteUserAndHangsUp() throws Exception {
        final int port = freePort();
        startServer(RoomServer::main, port);
        Intent intent = startChat(port);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        awaitScript("PowerChat.onState(2,\"room1\")");

        try (Socket bob = new Socket(HOST, port)) {
            OutputStream out = bob.getOutputStream();
            out.write("JOIN room1 bob\n".getBytes("UTF-8"));
            out.flush();
            awaitScript("PowerChat.onState(3,\"bob\")");
            assertEquals("bob", ((TextView) video.get().findViewById(R.id.video_remote)).getText().toString());
        }
        awaitScript("PowerChat.onState(4,\"bob\")");

        video.get().findViewById(R.id.video_hangup).performClick();
        assertTrue(video.get().isFinishing());
        video.pause().stop().destroy();
        awaitScript("PowerChat.onState(5,\"room1\")");
    }

    @Test
    public void chatWithoutServerReportsFailure() throws Exception {
        Robolectric.buildActivity(VideoActivity.class, startChat(freePort())).setup();
        awaitScript("PowerChat.onState(1,");
    }

    @Test
    public void esscSignsInAndClosesSdk() throws Exception {
        ((EsscService) page("pexEssc")).startSDK(sid, "https://essc.example.gov.cn/sign?u=1");
        assertTrue(Biap.getInstance().getImpowerLogin());
        String js = awaitScript("PowerEssc.onState('");
        assertTrue(js, js.contains("\\u0022actionType\\u0022:\\u0022001\\u0022"));
        assertTrue(js, js.contains("https://essc.example.gov.cn"));
        assertFalse(Biap.getInstance().getImpowerLogin());
    }

    @Test
    public void esscListedActionTypesCloseSdk() throws Exception {
        for (String type : new String[] {"001", "004"}) {
            ((EsscService) page("pexEssc")).startSDK(sid, "{\"actionType\":\"" + type + "\"}");
            awaitScript("\\u0022actionType\\u0022:\\u0022" + type);
            assertEquals(type, "001".equals(type), !Biap.getInstance().getImpowerLogin());
        }
    }

    /** The result the face SDK got back from the page's call, as JSON. */
    private JSONObject recognize(String... args) throws Exception {
        webView.loadUrl("about:blank");
        ((PowerFaceRecognizeService) page("pexFaceRecognize")).startRecognize(sid, args[0], args[1], args[2],
                args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10]);
        String js = awaitScript("PowerFaceRecognize.onState('0','");
        String data = js.substring(js.indexOf("','") + 3, js.lastIndexOf("');"));
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(data);
        return new JSONObject(m.replaceAll(r -> Matcher.quoteReplacement(
                String.valueOf((char) Integer.parseInt(r.group(1), 16)))));
    }

    @Test
    public void faceRecognizesWithPageParameters() throws Exception {
        JSONObject p = recognize("0", "0", "2", "3", "2", "4", "5", "6", "0", "1", "7");
        assertEquals("[0, 90, 0, 2, 3, 2, 4, 5, 6, 0, 1, 7]", Arrays.toString(new int[] {p.getInt("CameraId"),
                p.getInt("DecodeRotate"), p.getInt("VoiceSwitch"), p.getInt("FetchImageNum"),
                p.getInt("AliveMotionNum"), p.getInt("AliveLevel"), p.getInt("AliveFirstMotion"),
                p.getInt("ContinueFailDetectNum"), p.getInt("ContinueSuccessDetectNum"),
                p.getInt("QualitySwitch"), p.getInt("ModelMutiAngleSwitch"), p.getInt("SingleAliveMotionTime")}));
    }

    @Test
    public void faceParametersFallBackAndCameraIdRule() throws Exception {
        // out of range, non-numeric or null: the default; the bounds themselves are kept
        JSONObject p = recognize("1", "x", null, "8", "0", "7", "11", "10", "-1", "2", "10");
        assertEquals("[1, false, 1, 1, 6, 3, 1, 3, 10, 1, 0, 10]", Arrays.toString(new Object[] {
                p.getInt("CameraId"), p.has("DecodeRotate"), p.getInt("VoiceSwitch"), p.getInt("FetchImageNum"),
                p.getInt("AliveMotionNum"), p.getInt("AliveLevel"), p.getInt("AliveFirstMotion"),
                p.getInt("ContinueFailDetectNum"), p.getInt("ContinueSuccessDetectNum"),
                p.getInt("QualitySwitch"), p.getInt("ModelMutiAngleSwitch"), p.getInt("SingleAliveMotionTime")}));
        p = recognize(null, null, null, null, null, null, null, null, null, null, null);
        assertEquals(1, p.getInt("CameraId"));
        assertFalse(p.has("DecodeRotate"));
    }

    @Test
    public void scriptsEscapePageData() throws Exception {
        AnyChatService chat = (AnyChatService) page("pexChat");
        chat.startChat(sid, HOST, 0, "", "", "");
        EsscService essc = (EsscService) page("pexEssc");
        essc.startSDK(sid, "https://essc.gov.cn");
        PowerFaceRecognizeService face = (PowerFaceRecognizeService) page("pexFaceRecognize");
        face.startRecognize(sid, null, null, null, null, null, null, null, null, null, null, null);
        awaitScript("PowerFaceRecognize.onState(");
        String text = "it's </script>";
        String escaped = "it\\u0027s \\u003c/script\\u003e";
        chat.onChatCallback(3, text + "\"\\\n中");
        assertTrue(script("").endsWith("PowerChat.onState(3,\"" + escaped + "\\u0022\\u005c\\u000a\\u4e2d\");"));
        essc.onESSCResult("{\"m\":\"" + text + "\"}");
        assertTrue(script("").endsWith("PowerEssc.onState('\\u007b\\u0022m\\u0022:\\u0022" + escaped + "\\u0022\\u007d');"));
        face.onFinish(1, text);
        assertTrue(script("").endsWith("PowerFaceRecognize.onState('1','" + escaped + "');"));
    }
}
