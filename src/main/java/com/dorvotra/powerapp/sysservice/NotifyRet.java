package com.dorvotra.powerapp.sysservice;

import java.util.List;

/**
 * Poll data: seconds until the next poll and the messages to show.
 */
public class NotifyRet {
	private long delay;
	private List<NotifyBean> msglist;

	public long getDelay() {
		return delay;
	}

	public List<NotifyBean> getMsglist() {
		return msglist;
	}
}
