/*
 * A pack is a string-to-string map whose entries travel as JSON after a fixed 24-character text
 * header. encode writes PACK_SIGN, VERSION and the UTF-8 byte length of the JSON separated by
 * slashes, pads to HEAD_LEN with spaces and appends the JSON; getPackByHeader parses such a header
 * back into an empty pack carrying the data length, which TcpClient then fills from the JSON body.
 */
package com.dorvotra.powerapp.net;

import com.google.gson.Gson;
import com.dorvotra.powerapp.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

//
// 包结构
//
public class TcpPack extends HashMap<String, String> {
	private static final long serialVersionUID = 7505087467065900340L;

	public static int HEAD_LEN = 24;
	public static String PACK_SIGN = "[[@#$%]]";
	public static String VERSION = "1.0";
	public String version = VERSION; // 版本号
	public int m_dataLen = 0; // data长度

	public static TcpPack getPackByHeader(String header) {
		// 检查包是否合法
		if (header.startsWith(PACK_SIGN) == false)
			return null;

		// 头部分割
		String[] args = header.split("/");
		// split drops trailing empty parts, so a trimmed header such as "[[@#$%]]/1.0/30/" yields
		// exactly three parts.
		if (args.length < 3)
			return null;

		// 请求
		TcpPack pack = new TcpPack();
		pack.version = args[1];
		int dataLen;
		try {
			dataLen = Integer.parseInt(args[2].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The upper bound keeps getTotalLength, which adds HEAD_LEN, from overflowing int.
		if (dataLen < 0 || dataLen > Integer.MAX_VALUE - HEAD_LEN)
			return null;
		pack.setDataLength(dataLen);
		return pack;
	}

	public byte[] encode() {
		// header
		StringBuffer head = new StringBuffer("");
		head.append(PACK_SIGN);
		head.append("/");
		head.append(VERSION);
		head.append("/");

		// data字段
		String dataStr = new Gson().toJson(this);
		int dataLen = 0;
		byte[] bytes = null;
		try {
			// Counted in UTF-8 bytes rather than chars because the reader slices the body by byte
			// count.
			dataLen = dataStr.getBytes("utf-8").length;
			head.append(dataLen);
			head.append("/");
		} catch (UnsupportedEncodingException e) {
			LogUtils.error(e);
		}

		// Before padding the header is 14 characters plus the length's digits, at most 24 for a
		// 10-digit int with VERSION as set here; e.g. 30 data bytes gives 16 characters and 8
		// spaces.
		while (head.length() < TcpPack.HEAD_LEN) {// 补齐
			head.append(" ");
		}

		head.append(dataStr);
		try {
			bytes = head.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			LogUtils.error(e);
		}
		return bytes;
	}

	public String getAction() {
		return this.get("action");
	}

	public void setAction(String str) {
		this.put("action", str);
	}

	public String getMethod() {
		return this.get("method");
	}

	public void setMethod(String str) {
		this.put("method", str);
	}

	public int getDataLength() {
		return m_dataLen;
	}

	public void setDataLength(int len) {
		m_dataLen = len;
	}

	/**
	 * Bytes the whole pack occupies in the stream, which TcpClient uses to find where the next
	 * pack starts.
	 */
	public int getTotalLength() {
		return m_dataLen + TcpPack.HEAD_LEN;
	}

	// json参数
	public void setJsonParam(String jsonParam) {
		this.put("jsonParam", jsonParam);
	}

	public String getJsonParam() {
		return this.get("jsonParam");
	}

	// Unit Test
	public static void main(String args[]) {
		// Prints the Gson form of a pack with a data length set and no map entries.
		TcpPack pack = new TcpPack();
		pack.setDataLength(12);
		pack.version = "1.0";
		String js = new Gson().toJson(pack);
		System.out.println(js);
	}
}
