// Stand-in for the video chat engine behind VideoActivity, which is not served here: it joins a
// room on a RoomServer over TCP and reports the room's members; no audio or video is carried.
package videochat;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Connects on a background thread; every callback runs on the main thread and none comes after
 * close().
 */
public class ChatEngine {
    public interface Listener {
        void onConnected();

        /** The connection failed or was lost. */
        void onFailed(String reason);

        void onInRoom(String room);

        void onPresent(String user);

        void onGone(String user);
    }

    private final Listener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile boolean mClosed;
    private volatile Socket mSocket;

    public ChatEngine(Listener listener) {
        mListener = listener;
    }

    /** Connects to ip:port and joins room as user. */
    public void join(final String ip, final int port, final String room, final String user) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    mSocket = socket;
                    if (mClosed) {
                        return;
                    }
                    socket.connect(new InetSocketAddress(ip, port), 5000);
                    post(0, null);
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    out.write("JOIN " + room + " " + user + "\n");
                    out.flush();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // "IN room", "PRESENT user", "GONE user"; anything else (an ERROR) fails
                        String[] parts = line.split(" ", 2);
                        int what = parts.length < 2 ? 1 : "IN".equals(parts[0]) ? 2
                                : "PRESENT".equals(parts[0]) ? 3 : "GONE".equals(parts[0]) ? 4 : 1;
                        post(what, what == 1 ? line : parts[1]);
                    }
                    post(1, "connection closed");
                } catch (Exception e) {
                    post(1, String.valueOf(e.getMessage()));
                }
            }
        }, "ChatEngine").start();
    }

    private void post(final int what, final String text) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }
                switch (what) {
                    case 0: mListener.onConnected(); break;
                    case 1: mListener.onFailed(text); break;
                    case 2: mListener.onInRoom(text); break;
                    case 3: mListener.onPresent(text); break;
                    default: mListener.onGone(text); break;
                }
            }
        });
    }

    /** Leaves the room; the server tells the other members. */
    public void close() {
        mClosed = true;
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
