// Stand-in for the video chat server, which is not served here: a line protocol over TCP that
// keeps rooms of members. A client sends "JOIN room user"; it gets "IN room" and "PRESENT other"
// for each member already there, the others get "PRESENT user", and "GONE user" when it leaves.
package videochat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RoomServer {
    private static final Map<String, Map<String, PrintWriter>> ROOMS = new HashMap<>();

    /** Usage: RoomServer PORT (listens on the loopback address). */
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("RoomServer listening on " + server.getLocalSocketAddress());
        while (true) {
            final Socket socket = server.accept();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }).start();
        }
    }

    private static void serve(Socket socket) {
        String room = null;
        String user = null;
        PrintWriter out = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts.length != 3 || !"JOIN".equals(parts[0]) || room != null) {
                    out.println("ERROR " + line);
                    continue;
                }
                room = parts[1];
                user = parts[2];
                synchronized (ROOMS) {
                    Map<String, PrintWriter> members = ROOMS.get(room);
                    if (members == null) {
                        members = new LinkedHashMap<>();
                        ROOMS.put(room, members);
                    }
                    out.println("IN " + room);
                    for (Map.Entry<String, PrintWriter> member : members.entrySet()) {
                        out.println("PRESENT " + member.getKey());
                        member.getValue().println("PRESENT " + user);
                    }
                    members.put(user, out);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (room != null) {
                synchronized (ROOMS) {
                    Map<String, PrintWriter> members = ROOMS.get(room);
                    if (members.remove(user, out)) {
                        for (PrintWriter other : members.values()) {
                            other.println("GONE " + user);
                        }
                    }
                    if (members.isEmpty()) {
                        ROOMS.remove(room);
                    }
                }
            }
        }
    }
}
