/*
 * A centered popup with no buttons that only shows a message given by the caller. The text is put
 * into the permission_msg view when the library builds the popup in onCreate.
 */
package com.dorvotra.powerapp.popup;

import android.content.Context;
import android.widget.TextView;

import com.dorvotra.xzsnrs.R;
import com.lxj.xpopup.core.CenterPopupView;

/**
 * Tells why a permission is needed while Android asks for it.
 */
public class PermissionsTipPopup extends CenterPopupView {
    private final String msg;

    public PermissionsTipPopup(Context context, String msg) {
        super(context);
        this.msg = msg;
    }

    @Override
    protected int getImplLayoutId() {
        // The layout must hold a TextView with id permission_msg.
        return R.layout.permissions_tip_popup;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ((TextView) findViewById(R.id.permission_msg)).setText(msg);
    }
}
