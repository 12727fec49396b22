package com.dorvotra.powerapp.service.toast;

/**
 * Told when the user cancels a toast before the page closed it.
 */
public interface ToastCancelCallback {

	void onCloseToast();
}
