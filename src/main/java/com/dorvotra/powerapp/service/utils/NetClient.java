/*
 * Wraps the legacy Apache HttpClient for the app's network calls: a text GET and a form POST that
 * return the UTF-8 body, a file download with progress and retry on 403, and a multipart upload.
 * Every method builds a fresh DefaultHttpClient over its own ThreadSafeClientConnManager and shuts
 * that manager down when the call ends, so no connection outlives a call. All of them share the
 * scheme registry that the constructor fills once, mapping http to port 80 and https to port 443
 * through a TLS socket factory.
 */
package com.dorvotra.powerapp.service.utils;

import com.dorvotra.powerapp.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

@SuppressWarnings("deprecation")
public class NetClient {

	/**
	 * Filled only by the constructor and read by every request method; a scheme missing here
	 * leaves clients with no way to connect through it.
	 */
	SchemeRegistry schReg = new SchemeRegistry();

	public NetClient() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			ctx.init(null, null, null);
			// An empty keystore of the platform's default type, handed to the SSLSocketFactory
			// superclass; the overridden createSocket methods take their sockets from the context
			// above instead.
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactoryEx sf = new SSLSocketFactoryEx(trustStore, ctx);

			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", sf, 443));
		} catch (Exception e) {
			LogUtils.error(e);
		}

	}

	/**
	 * 发起GET请求。
	 * 
	 * @param urlString
	 *            请求的URL 地址
	 * @param headParams
	 *            head 头信息
	 * @return 返回HTTP状态码
	 */
	public int doGet(String urlString, Map<String, String> headParams,
			int timeout, StringBuffer retValue) {
		// Returns normally only on status 200, so the result is always 200. Every other outcome
		// leaves as a RuntimeException, including a non-200 status, a null headParams and a read
		// failure. The non-200 exception is thrown inside the try, so the catch below wraps it
		// once more.
		HttpGet get = new HttpGet(urlString);
		HttpClient client = null;

		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, true);
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schReg);

			client = new DefaultHttpClient(ccm, params);

			// 设置参数信息
			for (String key : headParams.keySet()) {
				get.addHeader(key, headParams.get(key));
			}

			// The timeout is in milliseconds and bounds waits for data on the socket, not
			// connection setup.
			HttpConnectionParams.setSoTimeout(client.getParams(), timeout);

			HttpResponse response = client.execute(get);

			int nState = response.getStatusLine().getStatusCode();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				ByteArrayOutputStream buff = new ByteArrayOutputStream();
				byte[] temp = new byte[2048];
				InputStream in = entity.getContent();
				// Reads 2048-byte chunks until read returns -1, and decodes only after all bytes
				// are gathered, so a UTF-8 character split across two chunks still decodes
				// correctly.
				int nLen = in.read(temp, 0, 2048);
				while (nLen > 0) {
					buff.write(temp, 0, nLen);
					nLen = in.read(temp, 0, 2048);
				}

				temp = buff.toByteArray();
				// The body is appended, so any text already in retValue stays in front of it.
				retValue.append(new String(temp, 0, temp.length, "utf-8"));

				return nState;
			} else {
				throw new RuntimeException("向服务器发起doGet请求失败，url:" + urlString
						+ ", 返回：" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			throw new RuntimeException("调用Http请求时发生异常, url:" + urlString
					+ ", msg: " + e.getMessage(), e);
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown(); // 每次请求新建的连接在此释放
			}
		}
	}

	/**
	 * 发起POST请求。
	 * 
	 * @param urlString
	 *            请求的URL 地址
	 * @param headParams
	 *            head 头信息
	 * @param postParams
	 *            post提交的字段值
	 * @return 返回HTTP状态码
	 */
	public int doPost(String urlString, Map<String, String> headParams,
			Map<String, String> postParams, int timeout, StringBuffer retValue) {
		// Same flow as doGet: headParams and postParams must both be non-null, and only a 200
		// returns normally.
		HttpPost post = new HttpPost(urlString);
		HttpClient client = null;
		
		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, true);
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schReg);
			client = new DefaultHttpClient(ccm, params);
			HttpConnectionParams.setSoTimeout(client.getParams(), timeout);

			// 设置参数信息
			for (String key : headParams.keySet()) {
				post.addHeader(key, headParams.get(key));
			}

			// 设置post data信息
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			for (String key : postParams.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(key, postParams
						.get(key)));
			}
			// Sent as an application/x-www-form-urlencoded body in UTF-8; an empty postParams
			// gives an empty body.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			HttpResponse response = client.execute(post);

			int nState = response.getStatusLine().getStatusCode();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				ByteArrayOutputStream buff = new ByteArrayOutputStream();
				byte[] temp = new byte[2048];

				InputStream in = entity.getContent();
				int nLen = in.read(temp, 0, 2048);
				while (nLen > 0) {
					buff.write(temp, 0, nLen);
					nLen = in.read(temp, 0, 2048);
				}
				temp = buff.toByteArray();

				retValue.append(new String(temp, 0, temp.length, "utf-8"));

				return nState;
			} else {
				throw new RuntimeException("向服务器发起doPost请求失败，url:" + urlString
						+ ", 返回：" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			throw new RuntimeException("调用Http请求时发生异常, url:" + urlString
					+ ", msg: " + e.getMessage(), e);
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Progress callback: downloadFile calls onProcess with a percentage after each chunk, then
	 * asks needStop to decide whether to cancel.
	 */
	public abstract static class FileProcess {
		public abstract void onProcess(int ratio);

		public abstract boolean needStop();
	}

	/**
	 * A 403 response makes this wait 3 s and retry, with no limit on attempts. It returns true
	 * only when the written file size equals the Content-Length, or, without one (chunked), when
	 * the body has been read to its end. It returns false on any other
	 * status, on an exception, or on a stop request.
	 */
	public boolean downloadFile(String url, String filename,
			FileProcess process) {

		// Each pass builds and shuts down its own client; only a 403 leads to another pass, so the
		// thread stays in this loop for as long as the server keeps answering 403.
		while(true){
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, true);
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schReg);
	
			HttpClient client = new DefaultHttpClient(ccm, params);
	
			HttpGet get = new HttpGet(url);
			FileOutputStream out = null;
			try {
				HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
				InputStream in;
	
			
				HttpResponse response = client.execute(get);
	
				in = response.getEntity().getContent();
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	
					File file = new File(filename);
					out = new FileOutputStream(file);
	
					byte[] buffer = new byte[2048];
	
					// getContentLength gives -1 when the length is unknown, as for a chunked body;
					// every chunk then reports 0 percent.
					long total = response.getEntity().getContentLength();
					long nCur = 0;
					int len = in.read(buffer, 0, buffer.length - 1);
					while (len > 0) {
						out.write(buffer, 0, len);
						nCur += len;
						if (total > 0) {
							// Percentage written so far, e.g. 1024 of 4096 bytes gives
							// 1024*100/4096 = 25; multiplying in long before dividing keeps the
							// integer result exact for large files.
							int ratio = (int) (nCur * 100 / total);
							process.onProcess(ratio);
						} else {
							process.onProcess(0);
						}
						// Checked after every chunk; on a stop the stream is closed and the partly
						// written file stays on disk.
						if (process.needStop()) {
							out.close();
							return false;
						}
						len = in.read(buffer, 0, buffer.length - 1);
					}
					out.flush();
					out.close();
	
					// With a known length the file on disk must match it exactly; -1 skips the
					// check, and a declared 0 with an empty body passes.
					if (total >= 0 && file.length() != total) {
						return false;
					}
					// The final 100 is sent only on success, including bodies of unknown length.
					process.onProcess(100);
	
					return true;
				} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					// 403 时等待后重试
					Thread.sleep(3000);
				} else {
					return false;
				}
			} catch (Exception e) {
				// Closes the file if it was opened; a close failure is logged and the result is
				// still false.
				if (out != null) {
					try {
						out.close();
					} catch (IOException ce) {
						LogUtils.error(ce);
					}
				}
				return false;
			} finally {
				client.getConnectionManager().shutdown(); // 每次尝试新建的连接在此释放
			}
		}
	}

	/**
	 * Adapts an SSLContext to HttpClient's SSLSocketFactory: both createSocket overrides delegate
	 * to the context's socket factory, so TLS settings come from the context passed in.
	 */
	class SSLSocketFactoryEx extends SSLSocketFactory {
		SSLContext sslContext = null;

		public SSLSocketFactoryEx(KeyStore truststore, SSLContext ctx)
				throws Exception {
			super(truststore);
			sslContext = ctx;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layered form that puts TLS over an already connected socket; autoClose decides
			// whether closing the TLS socket also closes that socket.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}
	}

	/**
	 * Sends the file as a multipart part named uploadFile plus each postParams entry as a text
	 * part, and appends the UTF-8 body of a 200 response to retValue. Unlike doPost it returns
	 * false rather than throwing, on a non-200 status or an exception, and it accepts null header
	 * and field maps.
	 */
	public boolean uploadFile(String urlString, String fileName, Map<String, String> headParams,
			Map<String, String> postParams, int timeout, StringBuffer retValue, FileProcess process) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, true);
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schReg);
		HttpClient client = new DefaultHttpClient(ccm, params);
		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(Charset.forName("UTF-8"));
		
		HttpPost httpPost = new HttpPost(urlString);
		if(headParams != null)
		{
			for(String key : headParams.keySet())
			{
				httpPost.addHeader(key, headParams.get(key));
			}
		}
		// The file is not checked here; a missing one fails while the body is written during
		// execute, which is logged and returns false.
		File file = new File(fileName);
		builder.addPart("uploadFile", new FileBody(file));
		
		if(postParams != null)
		{
			for(String key : postParams.keySet())
			{
				builder.addTextBody(key, postParams.get(key));
			}
		}
		
		HttpEntity entity = builder.build();
		// The built entity's length is read before wrapping and given to the wrapper together with
		// the callback.
		ProgressOutHttpEntity pEntity = new ProgressOutHttpEntity(entity);
		pEntity.setmProcess(process);
		pEntity.setnTotalSize(entity.getContentLength());
		httpPost.setEntity(pEntity);
		try {
			HttpResponse response = client.execute(httpPost);
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				entity = response.getEntity();
				byte[] temp = new byte[2048];
				ByteArrayOutputStream buff = new ByteArrayOutputStream();
				InputStream in = entity.getContent();
				int nLen = in.read(temp, 0, temp.length - 1);
				while (nLen> 0) {
					buff.write(temp, 0, nLen);
					nLen = in.read(temp, 0, temp.length - 1);
				}
				// 整体解码, 跨两次读取的UTF-8字符不被拆开
				retValue.append(new String(buff.toByteArray(), "utf-8"));
			}
			else
			{
				return false;
			}
		} catch (Exception e) {
			LogUtils.error(e);
			return false;
		} finally {
			if(client.getConnectionManager() != null)
			{
				client.getConnectionManager().shutdown();
			}
		}
		
		return true;
	}
}
