/*
 * Stand-in for the app's push server, which is not served here: a small working server for
 * PushService (TCP push) and PushServiceProc.run (HTTP polling).
 * TCP: TcpPack framing; answers heart packs, logs login packs, and on a triggerPush pack takes the
 * connection as that device's and sends it its queued "tcp" messages as "push" data packs.
 * HTTP: POST /push/poll (form fields appcode, imei) answers {"retCode":"1","data":"<NotifyRet JSON>"}
 * with the delay setting and the queued "poll" messages of that imei, which it then drops.
 * Messages come only from the queue file, lines "imei<TAB>tcp|poll<TAB>NotifyBean JSON"; once a
 * second the file is taken (renamed, read, deleted). Logins and polls print the device's imei.
 * Usage: java pushserver.PushServer tcpPort httpPort queueFile [delaySeconds, default 10]
 */
package pushserver;

import com.dorvotra.powerapp.net.TcpPack;
import com.dorvotra.powerapp.sysservice.NotifyBean;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
	private static final Gson GSON = new Gson();
	private static final Map<String, List<String>> tcpQueue = new HashMap<>(), pollQueue = new HashMap<>();
	private static final Map<String, OutputStream> online = new HashMap<>();
	private static long delay;

	public static void main(String[] args) throws Exception {
		delay = args.length > 3 ? Long.parseLong(args[3]) : 10;
		Path queue = Paths.get(args[2]);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		http.createContext("/push/poll", PushServer::poll);
		http.start();
		new Thread(() -> {
			while (true) {
				takeQueue(queue);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("push server: tcp " + args[0] + ", http " + args[1] + ", queue " + queue.toAbsolutePath());
			while (true) {
				Socket sock = server.accept();
				new Thread(() -> serve(sock)).start();
			}
		}
	}

	private static void takeQueue(Path queue) {
		Path taken = queue.resolveSibling(queue.getFileName() + ".taken");
		try {
			Files.move(queue, taken, StandardCopyOption.ATOMIC_MOVE);
			for (String line : Files.readAllLines(taken, StandardCharsets.UTF_8)) {
				String[] f = line.split("\t", 3);
				try {
					String bean = GSON.toJson(GSON.fromJson(f[2], NotifyBean.class));
					synchronized (PushServer.class) {
						("tcp".equals(f[1]) ? tcpQueue : pollQueue).computeIfAbsent(f[0], k -> new ArrayList<>()).add(bean);
					}
					System.out.println("queued for " + f[0] + " (" + f[1] + "): " + bean);
				} catch (RuntimeException e) {
					System.out.println("bad queue line: " + line);
				}
			}
			Files.delete(taken);
		} catch (NoSuchFileException e) {
			return; // nothing queued
		} catch (IOException e) {
			System.out.println("queue: " + e);
		}
		synchronized (PushServer.class) {
			for (String imei : online.keySet())
				sendQueued(imei);
		}
	}

	private static synchronized void sendQueued(String imei) {
		List<String> msgs = tcpQueue.remove(imei);
		for (int i = 0; msgs != null && i < msgs.size(); i++) {
			try {
				send(online.get(imei), "push", msgs.get(i));
			} catch (IOException e) { // keep the rest for the next connection
				tcpQueue.put(imei, new ArrayList<>(msgs.subList(i, msgs.size())));
				return;
			}
		}
	}

	private static void send(OutputStream out, String action, String jsonParam) throws IOException {
		TcpPack pack = new TcpPack();
		pack.setAction(action);
		if (jsonParam != null)
			pack.setJsonParam(jsonParam);
		synchronized (out) {
			out.write(pack.encode());
			out.flush();
		}
	}

	@SuppressWarnings("unchecked")
	private static void serve(Socket sock) {
		String imei = null;
		OutputStream out = null;
		try (Socket s = sock) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			byte[] head = new byte[TcpPack.HEAD_LEN];
			while (true) {
				in.readFully(head);
				TcpPack pack = TcpPack.getPackByHeader(new String(head, StandardCharsets.UTF_8).trim());
				if (pack == null)
					throw new IOException("not a pack");
				byte[] data = new byte[pack.getDataLength()];
				in.readFully(data);
				pack.putAll(GSON.fromJson(new String(data, StandardCharsets.UTF_8), Map.class));
				if ("heart".equals(pack.getAction())) {
					send(out, "heart", null);
				} else if ("login".equals(pack.getAction())) {
					System.out.println("login " + pack.getJsonParam());
				} else if ("triggerPush".equals(pack.getMethod())) {
					imei = (String) GSON.fromJson(pack.getJsonParam(), Map.class).get("imei");
					System.out.println("online " + imei);
					synchronized (PushServer.class) {
						online.put(imei, out);
						sendQueued(imei);
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("closed " + (imei != null ? imei : sock.getRemoteSocketAddress()) + ": " + e);
		}
		synchronized (PushServer.class) {
			if (imei != null && online.get(imei) == out)
				online.remove(imei);
		}
	}

	private static void poll(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = field.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String imei = form.get("imei");
		List<String> msgs;
		synchronized (PushServer.class) {
			msgs = pollQueue.remove(imei);
		}
		System.out.println("poll " + form.get("appcode") + "-" + imei + (msgs != null ? ": " + msgs.size() + " message(s)" : ""));
		String notifyRet = "{\"delay\":" + delay + ",\"msglist\":[" + (msgs != null ? String.join(",", msgs) : "") + "]}";
		Map<String, String> ret = new HashMap<>();
		ret.put("retCode", "1");
		ret.put("data", notifyRet);
		byte[] body = GSON.toJson(ret).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
