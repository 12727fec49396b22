// Stand-in for a VPN client SDK, which is not served here: it holds a session with the VPN
// gateway (host:port) over TCP, where "LOGIN" answered by "OK" opens it and "LOGOUT" ends it,
// and tells its listener each state. Network work runs on its own threads.
package vpnclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnClient {
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_ONLINE = 1;
    public static final int STATE_FAILED = 2;

    public interface Listener {
        void onState(int state);
    }

    private final String mHost;
    private final int mPort;
    private final Listener mListener;
    private Socket mSocket;

    public VpnClient(String gateway, Listener listener) {
        int colon = gateway.lastIndexOf(':');
        mHost = gateway.substring(0, colon);
        mPort = Integer.parseInt(gateway.substring(colon + 1).trim());
        mListener = listener;
    }

    /** Opens a session (closing any open one): ONLINE once the gateway accepts, else FAILED. */
    public void login() {
        new Thread(() -> {
            close(false);
            int state = STATE_FAILED;
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(mHost, mPort), 5000);
                socket.setSoTimeout(5000);
                socket.getOutputStream().write("LOGIN\n".getBytes(StandardCharsets.UTF_8));
                String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if ("OK".equals(answer)) {
                    synchronized (this) {
                        mSocket = socket;
                    }
                    state = STATE_ONLINE;
                }
            } catch (IOException e) {
                // FAILED
            }
            if (state != STATE_ONLINE) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already gone
                }
            }
            mListener.onState(state);
        }).start();
    }

    /** Ends the session, if any, and reports OFFLINE. */
    public void logout() {
        new Thread(() -> close(true)).start();
    }

    private void close(boolean report) {
        Socket socket;
        synchronized (this) {
            socket = mSocket;
            mSocket = null;
        }
        if (socket != null) {
            try {
                socket.getOutputStream().write("LOGOUT\n".getBytes(StandardCharsets.UTF_8));
                socket.close();
            } catch (IOException e) {
                // the gateway has gone: the session is over all the same
            }
        }
        if (report) {
            mListener.onState(STATE_OFFLINE);
        }
    }
}
