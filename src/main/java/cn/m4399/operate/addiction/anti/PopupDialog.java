/*
 * Shows the anti-addiction popup from a PopupInfo: its title, HTML content, two buttons and a
 * link, with fixed theme, layout and width. The chained setters store click listeners and a touch
 * observer; initData uses them when it binds the views. A view is hidden when its text is empty,
 * so a missing button or link text removes that control.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ButtonInfo;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The anti-addiction popup: title, text, a primary and a secondary button and a link.
 */
class PopupDialog extends AbsDialog {
    private final PopupInfo info;
    private View.OnClickListener primaryListener;
    private View.OnClickListener secondaryListener;
    private View.OnClickListener linkListener;
    private TouchListener touchListener;

    PopupDialog(Activity activity, PopupInfo info) {
        // Theme, layout and width are fixed here; unlike AddictionDialog, a caller cannot pass
        // Options.
        super(activity, new AbsDialog.Options().theme(ResUtil.style("m4399.Operate.Theme.Dialog.Translucent"))
                .layout(ResUtil.layout("m4399_ope_anti_popup")).width(ResUtil.dimen("m4399_dialog_width_normal")));
        this.info = info;
    }

    PopupDialog setPrimaryListener(View.OnClickListener listener) {
        this.primaryListener = listener;
        return this;
    }

    PopupDialog setSecondaryListener(View.OnClickListener listener) {
        this.secondaryListener = listener;
        return this;
    }

    PopupDialog setLinkListener(View.OnClickListener listener) {
        this.linkListener = listener;
        return this;
    }

    PopupDialog setTouchListener(TouchListener listener) {
        this.touchListener = listener;
        return this;
    }

    @Override
    protected void initData() {
        setTitle(info.title);
        setViewText(ResUtil.id("m4399_ope_id_tv_anti_content"), Html.fromHtml(info.content));
        // A missing button yields null text, which bind hides. The listener is still attached, but
        // a GONE view receives no taps.
        bind("m4399_ope_id_tv_anti_primary", info.primaryButton == null ? null : info.primaryButton.text, primaryListener);
        bind("m4399_ope_id_tv_anti_secondary", info.secondaryButton == null ? null : info.secondaryButton.text, secondaryListener);
        // A link parsed by AntiController is never null, but an empty text still hides it.
        bind("m4399_ope_id_tv_anti_link", info.link == null ? null : info.link.text, linkListener);
    }

    /**
     * A view without text is hidden.
     */
    private void bind(String id, String text, View.OnClickListener listener) {
        TextView view = (TextView) findViewById(ResUtil.id(id));
        view.setText(text);
        // TextUtils.isEmpty is true for both null and "".
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        // A null listener simply leaves the view without a click handler.
        view.setOnClickListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            // Every touch is reported before normal dispatch, and super's return value is kept, so
            // observing never blocks a tap.
            touchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
