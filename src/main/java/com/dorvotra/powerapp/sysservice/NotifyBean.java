package com.dorvotra.powerapp.sysservice;

/**
 * One push message. notifytype (numeric) is the notification id, jsq the count of messages of
 * typename, msgparam the parameter handed to the page (or {"cmd":"BROWSE_WEB","param":url}).
 */
public class NotifyBean {
	private int jsq;
	private String notifytype;
	private String msgtitle;
	private String typename;
	private String msg;
	private String msgparam;

	public int getJsq() {
		return jsq;
	}

	public String getNotifytype() {
		return notifytype;
	}

	public String getMsgtitle() {
		return msgtitle;
	}

	public String getTypename() {
		return typename;
	}

	public String getMsg() {
		return msg;
	}

	public String getMsgparam() {
		return msgparam;
	}
}
