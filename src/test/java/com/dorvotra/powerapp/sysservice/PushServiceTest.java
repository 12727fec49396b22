/*
 * Runs a push service under Robolectric against two loopback servers: a TCP socket that reads the
 * service's login and trigger packs and writes push packs back, and an HTTP server that answers
 * polls from a scripted list. Each notification is awaited by the number that matches its
 * notifytype, then checked through its inflated content view and its saved click intent. A second
 * test sends boot and time-tick broadcasts and destroys the keeper, checking after each whether
 * the push service was started again. Servers opened by a test are stopped after it.
 */
package com.dorvotra.powerapp.sysservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.net.TcpCenter;
import com.dorvotra.powerapp.net.TcpPack;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.xzsnrs.R;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServerSocket tcp;
	private HttpServer http;

	@After
	public void stopServers() throws Exception {
		// Only the TCP test sets tcp, and it sets http in the same run, so tcp stands for both.
		if (tcp != null) {
			TcpCenter.stop();
			tcp.close();
			http.stop(0);
		}
	}

	/**
	 * Reads a fixed HEAD_LEN header, trims it, and builds a pack whose data length says how many
	 * body bytes follow. The JSON body is merged into the pack as a map. readFully blocks until
	 * every byte arrives or the 20 s socket timeout ends it.
	 */
	private static TcpPack readPack(DataInputStream in) throws Exception {
		byte[] head = new byte[TcpPack.HEAD_LEN];
		in.readFully(head);
		TcpPack pack = TcpPack.getPackByHeader(new String(head, StandardCharsets.UTF_8).trim());
		byte[] data = new byte[pack.getDataLength()];
		in.readFully(data);
		pack.putAll(new Gson().fromJson(new String(data, StandardCharsets.UTF_8), Map.class));
		return pack;
	}

	/**
	 * Encodes a "push" pack carrying the notification JSON exactly as it goes over the wire to the
	 * service.
	 */
	private static byte[] dataPack(String notifyBean) {
		TcpPack pack = new TcpPack();
		pack.setAction("push");
		pack.setJsonParam(notifyBean);
		return pack.encode();
	}

	/**
	 * Checks the shadow manager up to 200 times, 100 ms apart, so a missing notification fails
	 * after about 20 s with its id in the message.
	 */
	private Notification awaitNotification(int id) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 200 && shadowOf(nm).getNotification(id) == null; i++)
			Thread.sleep(100);
		Notification n = shadowOf(nm).getNotification(id);
		assertNotNull("notification " + id, n);
		return n;
	}

	private void assertShown(Notification n, String title, String text) {
		// The RemoteViews are inflated into a real view so that the title and info text are read
		// as they would be shown.
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals(title, ((TextView) v.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals(text, ((TextView) v.findViewById(R.id.textViewInfo)).getText().toString());
	}

	private static String pollAnswer(String msglist) {
		// The data value is itself JSON held in a string, so the service gets it with escaped
		// quotes. Delay 1 makes the next poll come after one second.
		return new Gson().toJson(Map.of("retCode", "1", "data", "{\"delay\":1,\"msglist\":" + msglist + "}"));
	}

	@Test
	public void tcpPushAndPollingPostNotifications() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		// Bound to loopback on the port the app reads from its resources, with a backlog of 5. The
		// accept timeout makes a service that never connects fail the test instead of hanging it.
		tcp = new ServerSocket(Integer.parseInt(app.getString(R.string.push_port)), 5, lo);
		tcp.setSoTimeout(20000);
		URI pollUrl = URI.create(app.getString(R.string.push_url));
		BlockingQueue<String> polls = new LinkedBlockingQueue<>();
		AtomicInteger served = new AtomicInteger();
		// first answer sets delay 1 (default_sleep is 60 s), then a non-JSON and a 500 answer, then more messages
		String[] answers = { pollAnswer("[{\"jsq\":3,\"notifytype\":\"3\",\"msgtitle\":\"Poll\",\"typename\":\"工单\",\"msg\":\"one\"}]"),
				"not json", null, pollAnswer("[{\"jsq\":1,\"notifytype\":\"4\",\"msgtitle\":\"Again\",\"msg\":\"still polling\"}]") };
		http = HttpServer.create(new InetSocketAddress(lo, pollUrl.getPort()), 0);
		http.createContext(pollUrl.getPath(), ex -> {
			// Each decoded form body is queued so that the first poll's parameters can be checked
			// later.
			polls.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			// Math.min holds the index at the last answer: calls 0, 1 and 2 get the first message,
			// "not json" and the 500, and every later call gets the second message.
			String body = answers[Math.min(served.getAndIncrement(), answers.length - 1)];
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A null body gives status 500 with length -1, meaning no body, so the zero-byte write
			// adds nothing.
			ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		http.start();

		// Starting the command makes the service start PushServiceKeeper, and that start is
		// checked next.
		Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		assertEquals(new ComponentName(app, PushServiceKeeper.class), shadowOf(app).getNextStartedService().getComponent());
		// The expected imei comes from the same device-id call the service uses, so the test does
		// not depend on a fixed value.
		String imei = ((PowerWidgetOne) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne")).getDeviceIDin(app);

		try (Socket sock = tcp.accept()) {
			sock.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(sock.getInputStream());
			// Login must arrive before triggerPush, since the two reads are taken in order.
			TcpPack login = readPack(in), trigger = readPack(in);
			assertEquals("login", login.getAction());
			assertEquals("{\"userCode\":\"xzsnrs-" + imei + "\"}", login.getJsonParam());
			assertEquals("triggerPush", trigger.getMethod());
			assertEquals(Map.of("appcode", "xzsnrs", "imei", imei), new Gson().fromJson(trigger.getJsonParam(), Map.class));

			OutputStream os = sock.getOutputStream();
			os.write(dataPack("{\"notifytype\":\"1\",\"msgtitle\":\"Hello\",\"msg\":\"From TCP\",\"msgparam\":\"{\\\"id\\\":7}\"}"));
			// A BROWSE_WEB command in msgparam turns the click intent into ACTION_VIEW on the
			// given URL.
			os.write(dataPack("{\"notifytype\":\"2\",\"msgtitle\":\"News\",\"msg\":\"Read it\",\"msgparam\":\"{\\\"cmd\\\":\\\"BROWSE_WEB\\\",\\\"param\\\":\\\"https://example.org/news\\\"}\"}"));
			Notification n = awaitNotification(1);
			assertShown(n, "Hello", "From TCP");
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(new ComponentName(app, SplashActivity.class), open.getComponent());
			assertEquals("{\"id\":7}", open.getStringExtra("POWER_NOTIFY_MESSAGE_PARAM"));
			n = awaitNotification(2);
			assertShown(n, "News", "Read it");
			open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("https://example.org/news", open.getDataString());
		}

		// Both field orders are accepted, because the order of the form fields is not fixed.
		assertTrue(polls.poll(10, TimeUnit.SECONDS).matches("(appcode=xzsnrs&imei=" + imei + "|imei=" + imei + "&appcode=xzsnrs)"));
		// The shown text is built from jsq and typename: jsq 3 with typename 工单 gives
		// 您收到了(3)条工单消息.
		assertShown(awaitNotification(3), "Poll", "您收到了(3)条工单消息");
		// the 4th poll comes a second after the bad answers only if delay 1 was taken and polling went on
		assertShown(awaitNotification(4), "Again", "still polling");
	}

	/**
	 * The started intent is resolved through the package manager, so the check also holds when the
	 * intent does not name its component. The queue is then cleared, so the next call sees only
	 * new starts.
	 */
	private void assertPushServiceStarted(boolean started) {
		Intent intent = shadowOf(app).getNextStartedService();
		if (!started) {
			assertNull(intent);
			return;
		}
		assertEquals(PushService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void broadcastsAndKeeperStartPushServiceAgain() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertPushServiceStarted(true);

		Robolectric.buildService(PushService.class).create(); // registers the TIME_TICK watchdog
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertPushServiceStarted(true);
		// With PushService listed as running, the watchdog's next tick must start nothing.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, PushService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertPushServiceStarted(false);

		// Destroying the keeper must start the push service again.
		Robolectric.buildService(PushServiceKeeper.class).create().destroy();
		assertPushServiceStarted(true);
	}
}
