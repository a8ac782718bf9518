package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.text.Html;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.VisitorInfo;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The anti-addiction prompt of a visitor: title and text, with the buttons of its Options.
 */
class VisitorDialog extends AbsDialog {
    private final VisitorInfo info;

    VisitorDialog(Activity activity, VisitorInfo info, AbsDialog.Options options) {
        super(activity, options);
        this.info = info;
    }

    @Override
    protected void initData() {
        setTitle(info.title);
        setViewText(ResUtil.id("m4399_ope_id_tv_anti_content"), Html.fromHtml(info.content));
    }
}
