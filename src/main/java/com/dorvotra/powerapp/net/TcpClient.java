/*
 * Wraps one socket to a given host and port and turns its byte stream into TcpPack objects.
 * connect opens the socket with a 10 s connect timeout and the caller's read timeout; readPack
 * assembles packs from reads, keeping incomplete or surplus bytes in mBuffer, and on a read
 * timeout queues a heartbeat through TcpCenter and returns null. writePack writes one encoded
 * pack. disconnect sets mNeedClose, after which readPack returns null and writePack returns false.
 */
package com.dorvotra.powerapp.net;

import com.google.gson.Gson;
import com.dorvotra.powerapp.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

//
// tcp客户端, 收发包与心跳
//
public class TcpClient {

	private Socket mSock = null;
	private ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
	private InputStream mIs = null;
	private OutputStream mOs = null;
	/**
	 * Set by disconnect and cleared by connect; a read that throws after it is set counts as a
	 * normal close and yields null instead of an exception.
	 */
	private boolean mNeedClose = false;

	private String mIp;
	private int mPort;
	private int mTimeout;

	public TcpClient(String ip, int port, int timeout) {
		this.mIp = ip;
		this.mPort = port;
		this.mTimeout = timeout;
	}

	// 连接
	public void connect() {
		// Connecting a client that already has a socket does nothing.
		if (this.mSock != null)
			return;

		this.mNeedClose = false;
		try {
			this.mSock = new Socket();
			InetSocketAddress addr = new InetSocketAddress(this.mIp, this.mPort);
			this.mSock.connect(addr, 10000);
			this.mSock.setSoTimeout(this.mTimeout);
			this.mIs = this.mSock.getInputStream();// mIs可读,mOs可写
			this.mOs = this.mSock.getOutputStream();
		} catch (Exception e) {
			this.disconnect(); // 未连上的socket关闭, 下次connect重新连接
			// Failures are rethrown unchecked, which TcpCenter's reader catches to retry after 5
			// s.
			throw new RuntimeException(e);
		}
	}

	// disconnect
	public void disconnect() {
		if (this.mSock == null)
			return;

		this.mNeedClose = true;
		try {
			this.mSock.close();
		} catch (IOException e) {
			LogUtils.error(e);
		}

		this.mSock = null;
	}

	// 包
	public TcpPack readPack() {
		while (this.mNeedClose == false) {
			try {
				// decodePack also moves any bytes after the returned pack back into mBuffer, so
				// several packs from one read come out one per call.
				TcpPack buffered = this.decodePack(this.mBuffer.toByteArray(), this.mBuffer.size());// 先取buffer中已完整的包
				if (buffered != null)
					return buffered;
				byte[] readBytes = new byte[2048];
				int readCount = 0;
				try {
					readCount = mIs.read(readBytes);
				} catch (SocketTimeoutException te) {// 超时
					this.sendHeart();
					return null;
				}

				TcpPack pack = null;
				// With data pending, new bytes are appended and the whole buffer decoded, e.g. 10
				// buffered plus 50 read gives 60 bytes; a null result loops back to read more.
				if (this.mBuffer.size() > 0) {// 从buffer中读取数据
					this.mBuffer.write(readBytes, 0, readCount);
					pack = this.decodePack(this.mBuffer.toByteArray(), this.mBuffer.size());
				} else {
					// With an empty buffer the fresh bytes are decoded directly and stored only
					// when they don't yet form a whole pack.
					pack = this.decodePack(readBytes, readCount);
					if (pack == null) { // 没有解包，可能包不完整
						this.mBuffer.write(readBytes, 0, readCount);// 存入读区
						continue;
					}
				}

				if (pack != null)
					return pack;
			} catch (Exception e) {
				if (this.mNeedClose == false)
					throw new RuntimeException(e);
				return null;
			}
		}
		return null;
	}

	// 解包
	private TcpPack decodePack(byte[] readBytes, int readCount) throws IOException {
		// header
		TcpPack pack = null;
		// Fewer than HEAD_LEN bytes can't hold a header, so pack stays null and the caller keeps
		// the bytes.
		if (readCount >= TcpPack.HEAD_LEN) {
			String headerStr = new String(readBytes, 0, TcpPack.HEAD_LEN).trim();
			pack = TcpPack.getPackByHeader(headerStr);
			if (pack == null) {// 格式错误
				// An unrecognised header discards all buffered bytes, so decoding resumes only
				// with later reads.
				this.mBuffer.reset();
				return null;
			}

			// data
			if (readCount >= TcpPack.HEAD_LEN + pack.getDataLength()) {
				byte[] dataBytes = new byte[pack.getDataLength()];
				System.arraycopy(readBytes, TcpPack.HEAD_LEN, dataBytes, 0, dataBytes.length);
				String decodestring;
				Map jsonMaps;
				try {
					decodestring = new String(dataBytes);
					jsonMaps = new Gson().fromJson(decodestring, Map.class);
				} catch (Exception e) {// 解析错误
					this.mBuffer.reset();
					return null;
				}
				pack.putAll(jsonMaps);
			} else {
				return null; // data未收全
			}
		}

		if (pack != null) {
			// Example: a 24-byte header announcing 30 data bytes spans 54 bytes; if 100 were
			// passed, the last 46 are saved in mBuffer for the next call.
			this.mBuffer.reset(); // 清除前面缓存
			if (pack.getTotalLength() < readCount) {// 粘包
				this.mBuffer.write(readBytes, pack.getTotalLength(), readCount - pack.getTotalLength());
			}
		}
		return pack;
	}

	// 心跳, 没响应关闭
	private void sendHeart() {
		// The heartbeat goes through TcpCenter's write queue, so the writer thread sends it in
		// order with other packs.
		TcpPack pack = new TcpPack();
		pack.setAction("heart");
		TcpCenter tc = TcpCenter.getInstance();
		tc.sendPack(pack);
	}

	public boolean writePack(TcpPack pack) {
		// Returns false instead of throwing, which the writer thread uses to requeue the pack.
		if (this.mOs == null)
			return false;

		if (mNeedClose)
			return false;

		try {
			this.mOs.write(pack.encode());
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
