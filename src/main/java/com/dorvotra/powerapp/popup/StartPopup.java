/*
 * A centered popup whose only wired control is the agree button. The caller supplies the next step
 * as a Jump, which runs after the popup's dismiss has been called.
 */
package com.dorvotra.powerapp.popup;

import android.content.Context;
import android.view.View;

import com.dorvotra.xzsnrs.R;
import com.lxj.xpopup.core.CenterPopupView;

/**
 * First-run privacy popup (layout private_pop_layout); agreeing closes it and goes on through jump.
 */
public class StartPopup extends CenterPopupView {
    private final Jump jump;

    public interface Jump {
        void goIntent();
    }

    public StartPopup(Context context, Jump jump) {
        super(context);
        // jump is kept until agree is tapped; a null Jump would throw on that tap.
        this.jump = jump;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.private_pop_layout;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss is asked before goIntent, so the next step starts with the popup already
                // closing.
                dismiss();
                jump.goIntent();
            }
        });
    }
}
