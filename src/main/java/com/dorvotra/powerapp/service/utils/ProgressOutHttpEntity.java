package com.dorvotra.powerapp.service.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Sends the wrapped entity and reports the share of nTotalSize written so far, in percent, to
 * mProcess each time it changes. A stop asked through FileProcess.needStop ends the sending
 * with an IOException.
 */
public class ProgressOutHttpEntity extends HttpEntityWrapper {

	private NetClient.FileProcess mProcess;
	private long nTotalSize;

	public ProgressOutHttpEntity(HttpEntity entity) {
		super(entity);
	}

	public void setmProcess(NetClient.FileProcess process) {
		mProcess = process;
	}

	public void setnTotalSize(long totalSize) {
		nTotalSize = totalSize;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		wrappedEntity.writeTo(new FilterOutputStream(outstream) {
			private long nSent = 0;
			private int nLastPercent = -1;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				count(len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				count(1);
			}

			private void count(int len) throws IOException {
				nSent += len;
				if (mProcess == null) {
					return;
				}
				int percent = nTotalSize > 0 ? (int) (nSent * 100 / nTotalSize) : 0;
				if (percent != nLastPercent) {
					nLastPercent = percent;
					mProcess.onProcess(percent);
				}
				if (mProcess.needStop()) {
					throw new IOException("upload stopped");
				}
			}
		});
	}
}
