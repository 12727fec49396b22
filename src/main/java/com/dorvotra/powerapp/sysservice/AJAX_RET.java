package com.dorvotra.powerapp.sysservice;

/**
 * Poll answer: {"retCode":"1","data":"<NotifyRet JSON>"}; data is a JSON string.
 */
public class AJAX_RET {
	private String retCode;
	private String data;

	public String getRetCode() {
		return retCode;
	}

	public String getData() {
		return data;
	}
}
