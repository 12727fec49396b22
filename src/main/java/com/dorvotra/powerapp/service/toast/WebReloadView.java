package com.dorvotra.powerapp.service.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dorvotra.powerapp.PowerApplication;

/**
 * The reload bar shown over a page whose loading was cancelled: close (imageButton1), reload
 * (txt_reload) and close the window (imageButton2).
 */
public class WebReloadView extends FrameLayout {

	public WebReloadView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(PowerApplication.getInstance().getRserviceInstance().getRID("R.layout.web_reload_view"), this, true);
	}
}
