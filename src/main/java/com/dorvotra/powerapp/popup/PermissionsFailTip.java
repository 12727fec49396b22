/*
 * A centered popup that shows a hint given by the caller above one button. Tapping the button
 * dismisses the popup and then runs the caller's Click.
 */
package com.dorvotra.powerapp.popup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorvotra.xzsnrs.R;
import com.lxj.xpopup.core.CenterPopupView;

/**
 * Shown when a permission is denied for good; its button closes it and goes on through click
 * (to the settings page).
 */
public class PermissionsFailTip extends CenterPopupView {
    private final String hint;
    private final Click click;

    public interface Click {
        void onClick();
    }

    public PermissionsFailTip(Context context, String hint, Click click) {
        super(context);
        this.hint = hint;
        this.click = click;
    }

    @Override
    protected int getImplLayoutId() {
        // The layout must hold a TextView with id permission_hint and a view with id
        // permission_setting, or onCreate fails on a null view.
        return R.layout.permissions_fail_tip;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ((TextView) findViewById(R.id.permission_hint)).setText(hint);
        findViewById(R.id.permission_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // click is called without a null check, so the constructor needs a non-null Click.
                click.onClick();
            }
        });
    }
}
