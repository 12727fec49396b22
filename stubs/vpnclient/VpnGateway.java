// Stand-in for the VPN gateway that the VPN client stand-in (VpnClient) logs in to, which is not
// served here: `java -cp target/classes vpnclient.VpnGateway PORT` listens on the loopback
// address, answers LOGIN with OK and holds each session until LOGOUT or the connection ends.
package vpnclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnGateway {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            for (String line = in.readLine(); line != null && !"LOGOUT".equals(line); line = in.readLine()) {
                out.write(("LOGIN".equals(line) ? "OK\n" : "ERR\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // session over
        }
    }
}
