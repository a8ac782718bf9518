/*
 * Shows a transparent, title-less dialog with a title, an optional icon, a scrollable message and
 * zero to two buttons, all taken from ContentParams. show(ContentParams) and its three-argument
 * overload only build the content: they inflate the layout, bind the text and icon, then lay out
 * the buttons. Displaying the window needs the inherited no-argument show(). The button click
 * handlers read leftListener and rightListener when clicked, but in the one-button case the
 * listeners set at build time choose which button is used.
 */
package cn.m4399.operate.recharge.ui.fragment.concrete;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * 通用弹窗
 */
public class DialogCommon extends Dialog {
    protected Context context;
    protected View contentView;
    protected LeftClickListener leftListener;
    protected RightClickListener rightListener;
    protected Button leftButton;
    protected Button rightButton;
    protected TextView messageView;
    protected TextView titleView;
    protected ImageView iconView;
    protected ContentParams params;
    private RelativeLayout titleContainer;

    public DialogCommon(Context context) {
        // Uses the transparent dialog style, and asks for no title bar here because window
        // features must be requested before content is set.
        super(context, ResUtil.getStyleId("m4399TransparentDialogStyle"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
    }

    private void bindContent() {
        titleContainer = (RelativeLayout) contentView.findViewById(ResUtil.getViewId("dialog_title_container"));
        messageView = (TextView) contentView.findViewById(ResUtil.getViewId("tv_dialog_msg"));
        // A movement method is needed for a plain TextView to scroll a message longer than its
        // height.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleView = (TextView) titleContainer.findViewById(ResUtil.getViewId("tv_dialog_title"));
        iconView = (ImageView) titleContainer.findViewById(ResUtil.getViewId("iv_dialog_title_logo"));

        messageView.setText(params.message);
        titleView.setText(params.title);
        // An icon resource of 0 hides the icon. Any other value is shown as the title logo.
        if (params.iconRes == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(params.iconRes);
        }
    }

    private void bindLeftClick() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read when the button is tapped, so setLeftListener called
                // after show still affects a bound button.
                leftListener.onLeftClick();
            }
        });
    }

    private void bindRightClick() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightListener.onRightClick();
            }
        });
    }

    private void inflateView() {
        contentView = LayoutInflater.from(context).inflate(ResUtil.getLayoutId("m4399_ope_dialog_common"), null);
        // This resolves to the View overload, which is not overridden; the int overload below is
        // empty.
        setContentView(contentView);
    }

    @Override
    public void setContentView(int layoutResID) {

    }

    public View getContentView() {
        return contentView;
    }

    public ContentParams getParams() {
        return params;
    }

    /**
     * Builds the content without displaying the dialog. The listeners stay as they are, so button
     * choice in the one-button case depends on listeners set earlier.
     */
    public void show(ContentParams params) {
        this.params = params;
        inflateView();
        bindContent();
        updateButtons();
    }

    public void show(ContentParams params, RightClickListener rightListener, LeftClickListener leftListener) {
        this.params = params;
        this.rightListener = rightListener;
        this.leftListener = leftListener;
        inflateView();
        bindContent();
        updateButtons();
    }

    public void setRightListener(RightClickListener rightListener) {
        this.rightListener = rightListener;
    }

    public void setLeftListener(LeftClickListener leftListener) {
        this.leftListener = leftListener;
    }

    /**
     * Replaces the whole title area, including the title text and the icon. It needs
     * titleContainer, so it must come after a show(ContentParams) call.
     */
    public void setCustomView(View view) {
        titleContainer.removeAllViews();
        titleContainer.addView(view);
    }

    protected void updateButtons() {
        // The number of button labels decides the layout. Labels come in left-to-right order when
        // there are two.
        final int size = params.buttons.length;
        leftButton = (Button) contentView.findViewById(ResUtil.getViewId("btn_dialog_left"));
        rightButton = (Button) contentView.findViewById(ResUtil.getViewId("btn_dialog_right"));
        switch (size) {
            case 2:
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setText(params.buttons[0]);
                rightButton.setText(params.buttons[1]);
                bindRightClick();
                bindLeftClick();
                break;
            case 1:
                // With one label the left button is used when a left listener exists. Otherwise
                // the right button is used if it has a listener. With neither listener, both
                // buttons keep their layout state and get no handler.
                if (leftListener != null) {
                    rightButton.setVisibility(View.GONE);
                    leftButton.setText(params.buttons[0]);
                    bindLeftClick();
                } else if (rightListener != null) {
                    leftButton.setVisibility(View.GONE);
                    rightButton.setText(params.buttons[0]);
                    bindRightClick();
                }
                break;
            // No labels hide both buttons; more than two labels leave them as the layout defines
            // them.
            case 0:
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public interface RightClickListener {
        void onRightClick();
    }

    public interface LeftClickListener {
        void onLeftClick();
    }

    public static class ContentParams {
        public String title;
        public String message;
        public String[] buttons;
        public int iconRes;
        public boolean cancelable = true;
    }
}
