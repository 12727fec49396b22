/*
 * Keeps one TCP link to a configured server alive and routes traffic through it with two threads.
 * start records the address and launches a reader that repeatedly builds a TcpClient, connects,
 * announces online, and hands each non-heartbeat pack to every bound TcpEvent until reads stop
 * yielding data or fail, then announces offline and reconnects after a pause. sendPack appends to
 * a shared queue that the writer drains in order, putting a pack back at the front and retrying
 * after 5 seconds when a write fails. mClient is shared by both threads, and _stop sets
 * mNeedClose, interrupts both, and closes the socket to unblock them.
 */
package com.dorvotra.powerapp.net;

import com.dorvotra.powerapp.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

//
// tcp中心.
// read/write
//
public class TcpCenter {
	// 单例
	private static TcpCenter mInstance;

	private Thread mReadThread = null;
	private Thread mWriteThread = null;
	private String mServerIP;
	private int mServerPort;
	/**
	 * Replaced by the reader thread on each connection attempt and read by the writer and _stop;
	 * between attempts it may be null or a closed client.
	 */
	private TcpClient mClient = null;
	/**
	 * The reader notifies it after each successful connect so a writer waiting with no client can
	 * start sending.
	 */
	private Object mClientOnlineSignal = new Object();

	private List<TcpEvent> mReceivers = null;
	private List<TcpPack> mWriteQueue = null;
	/**
	 * Lock and wait object for the writer when the queue is empty; sendPack notifies it after each
	 * enqueue.
	 */
	private Object mWriteSignal = new Object();

	/**
	 * volatile so both worker threads see a stop request made by _stop on another thread.
	 */
	private volatile boolean mNeedClose = false;
	private boolean mBOnline = false;

	/**
	 * Event names passed as the first argument to TcpEvent.onTcpEvent; data events carry the
	 * pack's jsonParam, the others an empty status.
	 */
	public final String IMEVENT_DATA = "data";
	public final String IMEVENT_ONLINE = "online";
	public final String IMEVENT_OFFLINE = "offline";
	public final String IMEVENT_KICKOFF = "kickoff";

	public static TcpCenter getInstance() {
		if (mInstance == null)
			mInstance = new TcpCenter();
		return mInstance;
	}

	public static void start(String ip, int port) {
		TcpCenter tc = getInstance();
		tc.setmServerIP(ip);
		tc.setmServerPort(port);
		tc.start();
	}

	public static void stop() {
		TcpCenter tc = getInstance();
		tc._stop();
	}

	private TcpCenter() {
		mWriteQueue = new ArrayList<TcpPack>();
		mReceivers = new ArrayList<TcpEvent>();
	}

	/**
	 * Clears the stop flag first so a center stopped earlier can run again; each call creates a
	 * fresh reader and writer thread.
	 */
	private void start() {
		mNeedClose = false;
		this.mReadThread = new Thread(tcpReader);
		this.mReadThread.start();

		this.mWriteThread = new Thread(tcpWriter);
		this.mWriteThread.start();
	}

	/**
	 * Interrupting wakes the writer from its waits and sleeps, and closing the client makes a
	 * blocked read fail or return, so both loops reach the mNeedClose check; each join waits at
	 * most 500 ms before the thread reference is dropped.
	 */
	private void _stop() {
		mNeedClose = true;
		if (mReadThread != null)
			this.mReadThread.interrupt();
		if (mWriteThread != null)
			this.mWriteThread.interrupt();
		try {
			TcpClient client = this.mClient;
			if (client != null)
				client.disconnect();

			if (this.mReadThread != null)
				this.mReadThread.join(500);
			this.mReadThread = null;
			if (this.mWriteThread != null)
				this.mWriteThread.join(500);
			this.mWriteThread = null;
		} catch (InterruptedException e) {
			LogUtils.error(e);
		}
	}

	private Runnable tcpReader = new Runnable() {
		@Override
		public void run() {
			while (mNeedClose == false) {
				try {
					// The previous client is closed before a new one is opened with a 15000 ms
					// read timeout, which is also the heartbeat interval.
					if (mClient != null)
						mClient.disconnect(); // 关闭旧连接
					mClient = null; // 读取流,新建客户端
					mClient = new TcpClient(getmServerIP(), getmServerPort(), 15000);
					mClient.connect();
					synchronized (mClientOnlineSignal) {
						mClientOnlineSignal.notify();
					}

					onNetEvent(IMEVENT_ONLINE, "");
					mBOnline = true;

					// read
					int noDataCount = 0;// 没有收到数据的心跳次数
					// readPack returns null on each read timeout after queuing a heartbeat, so the
					// loop breaks after four consecutive empty reads (about 60 s with the 15 s
					// timeout) and the connection is rebuilt; any received pack, heartbeats
					// included, resets the count.
					while (true) {
						TcpPack pack = mClient.readPack();
						if (pack != null) {
							// Heartbeat replies only prove the link is alive and are not delivered
							// to receivers.
							if (!"heart".equals(pack.getAction()))
								onGetPack(pack);
							noDataCount = 0; // reset
						} else {
							noDataCount++;
							if (noDataCount > 3)
								break;
						}
					}

				} catch (RuntimeException e) {
					// 关闭
					if (mNeedClose)
						return;

					// A failed connect or read lands here; unless stopping, wait 5 s before
					// reconnecting so an unreachable server is not retried in a tight loop.
					try {
						Thread.sleep(5000);// 沉睡5秒后再连接
					} catch (InterruptedException e1) {
						LogUtils.error(e1);
					}
				}

				// OFFLINE is sent only if ONLINE was sent for this connection, so a failed connect
				// produces no event.
				if (mBOnline) {
					mBOnline = false;
					onNetEvent(IMEVENT_OFFLINE, "");
				}
			}
		}
	};

	private Runnable tcpWriter = new Runnable() {
		@Override
		public void run() {
			while (mNeedClose == false) {
				// 等待握手
				if (mClient == null) {
					// With no client yet, wait up to 50 s for the reader's connect signal; an
					// interrupt from _stop jumps back to the stop check.
					try {
						synchronized (mClientOnlineSignal) {
							mClientOnlineSignal.wait(50000);
						}
					} catch (InterruptedException e) {
						continue;
					}
				}

				// 取出包
				TcpPack pack = null;
				// Packs are taken from the front, so they go out in the order sendPack queued
				// them.
				synchronized (mWriteQueue) {
					if (mWriteQueue.size() > 0)
						pack = mWriteQueue.remove(0);
				}

				// 无包等待通知
				if (pack == null) {
					try {
						// The emptiness check runs while holding mWriteSignal, which sendPack also
						// takes to notify after adding, so a pack queued after the removal attempt
						// either makes the check fail or arrives as a notify once wait has begun.
						synchronized (mWriteSignal) {
							if (mWriteQueue.isEmpty()) // 取包后入队的包已发过信号
								mWriteSignal.wait();// 等待发包信号
							continue;
						}
					} catch (InterruptedException e) {
						LogUtils.error(e);
						continue; // 无包可写, 回到循环检查是否关闭
					}
				}

				// 写入包
				TcpClient client = mClient; // 读线程重连时会置空
				// A null client or a failed write puts the pack back at the head to keep order,
				// then waits 5 s before trying again.
				if (client == null || client.writePack(pack) == false) {// write error
					// 重新写入
					synchronized (mWriteQueue) {
						mWriteQueue.add(0, pack);
					}

					if (mNeedClose)
						return;

					try {
						Thread.sleep(5000);// 沉睡5秒后重试
					} catch (InterruptedException e) {
						continue;
					}
				}
			}

		}
	};

	// 绑定宿主
	public void bindReceiver(TcpEvent obj) {
		// Adding the same receiver twice makes it get each event twice; unbindReceiver removes one
		// entry per call.
		synchronized (mReceivers) {
			mReceivers.add(obj);
		}
	}

	public void unbindReceiver(TcpEvent obj) {
		synchronized (mReceivers) {
			mReceivers.remove(obj);
		}
	}

	// bind事件通知
	public void onGetPack(TcpPack pack) {
		for (int i = 0; i < mReceivers.size(); i++) {
			TcpEvent te = null;
			synchronized (mReceivers) {
				// Each receiver is fetched under the lock but called outside it, so a callback may
				// bind or unbind without deadlock; the index is rechecked because the list can
				// shrink meanwhile.
				te = i < mReceivers.size() ? mReceivers.get(i) : null;
			}
			if (te != null)
				te.onTcpEvent(IMEVENT_DATA, pack.getJsonParam());
		}
	}

	public void onNetEvent(String method, String status) {
		// Same delivery scheme as onGetPack, passing the event name and status through unchanged.
		for (int i = 0; i < mReceivers.size(); i++) {
			TcpEvent te = null;
			synchronized (mReceivers) {
				te = i < mReceivers.size() ? mReceivers.get(i) : null;
			}
			if (te != null)
				te.onTcpEvent(method, status);
		}
	}

	// 包
	public void sendPack(TcpPack pack) {
		// 队列输入
		synchronized (mWriteQueue) {
			// Only queues the pack; the writer thread does the socket write, so callers do not
			// block on the network.
			mWriteQueue.add(pack);
		}

		// 信号写入
		synchronized (mWriteSignal) {
			mWriteSignal.notify();
		}
	}

	/**
	 * @return the mServerIP
	 */
	public String getmServerIP() {
		return mServerIP;
	}

	/**
	 * @param mServerIP
	 *            the mServerIP to set
	 */
	public void setmServerIP(String mServerIP) {
		this.mServerIP = mServerIP;
	}

	/**
	 * @return the mServerPort
	 */
	public int getmServerPort() {
		return mServerPort;
	}

	/**
	 * @param mServerPort
	 *            the mServerPort to set
	 */
	public void setmServerPort(int mServerPort) {
		this.mServerPort = mServerPort;
	}
}
