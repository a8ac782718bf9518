/*
 * Base for the SDK's dialogs. The constructor picks the theme and cancelability from an Options
 * object. onCreate builds the frame, inflates the Options layout into its content area, sizes the
 * window, shows the title and inflates only the buttons that have text, then calls initViews and
 * initData for subclasses. setTitle works both before and after creation because it always stores
 * the title in the Options and touches the view only once created is set. The view helpers look up
 * views of the frame, so they need onCreate to have run.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * Base dialog: a frame with a title bar, the content layout of its Options and a button bar whose
 * positive/negative buttons are inflated from stubs when the Options name them.
 */
public abstract class AbsDialog extends Dialog {
    protected Options options;
    private boolean created;

    public AbsDialog(Context context, Options options) {
        // A theme of 0 in the Options falls back to the base dialog style.
        super(context, options.theme != 0 ? options.theme : ResUtil.styleId("m4399.Theme.Dialog.Base"));
        this.options = options;
        // Options default to not cancelable, so a dialog is cancelable only when cancelable(true)
        // was set.
        if (!options.cancelable) {
            disableCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.layoutId("m4399_ope_support_dialog"));
        if (options.layout != 0) {
            ViewGroup content = (ViewGroup) findViewById(ResUtil.id("m4399_id_fl_content"));
            getLayoutInflater().inflate(options.layout, content, true);
        }

        if (options.width != 0) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // A positive width is read as a dimen resource id and converted to pixels. A negative
            // one, such as MATCH_PARENT (-1), is used as is.
            lp.width = options.width > 0 ? getContext().getResources().getDimensionPixelSize(options.width) : options.width;
            getWindow().setAttributes(lp);
        }

        created = true;
        // With titleBar set but no title, setTitle(null) still makes the title view visible, with
        // empty text.
        if (options.titleBar || options.title != null) {
            setTitle(options.title);
        }
        // The divider is inflated only when both buttons have text. Negative, divider and positive
        // are inflated in that order.
        boolean both = !TextUtils.isEmpty(options.positiveText) && !TextUtils.isEmpty(options.negativeText);
        bindButton("m4399_id_stub_negative_container", "m4399_id_tv_negative", options.negativeText,
                options.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        if (both) {
            inflateStub(ResUtil.id("m4399_id_stub_vertical_divider"));
        }
        bindButton("m4399_id_stub_positive_container", "m4399_id_tv_positive", options.positiveText,
                options.positiveListener, DialogInterface.BUTTON_POSITIVE);

        initViews();
        initData();
    }

    private void bindButton(String stub, String button, CharSequence text,
                            final DialogInterface.OnClickListener listener, final int which) {
        // Empty or null text leaves the stub uninflated, so that button never appears.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        inflateStub(ResUtil.id(stub));
        TextView view = (TextView) findViewById(ResUtil.id(button));
        view.setText(text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the button do nothing, and the click itself does not
                // dismiss the dialog.
                if (listener != null) {
                    listener.onClick(AbsDialog.this, which);
                }
            }
        });
    }

    /**
     * Finds the views of the layout; runs once, when the dialog is first shown.
     */
    protected void initViews() {
    }

    /**
     * Fills the views with data; runs right after initViews.
     */
    protected void initData() {
    }

    /**
     * Called at construction when the Options are not cancelable.
     */
    protected void disableCancel() {
        setCancelable(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The title is kept in the Options so that onCreate can apply a title set before the
        // dialog was created.
        options.title = title;
        if (created) {
            setViewText(ResUtil.id("m4399_id_tv_title"), title);
            setViewVisible(ResUtil.id("m4399_id_tv_title"), true);
        }
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        findViewById(viewId).setOnClickListener(listener);
    }

    public void setViewVisible(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setViewText(int viewId, int resId) {
        ((TextView) findViewById(viewId)).setText(resId);
    }

    public void setViewText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Inflates the ViewStub of the given id, or returns the view already in its place.
     */
    public View inflateStub(int stubId) {
        View view = findViewById(stubId);
        // A view that is no longer a ViewStub is returned as found, so it is not inflated again.
        return view instanceof ViewStub ? ((ViewStub) view).inflate() : view;
    }

    /**
     * What a dialog shows and how: every setter returns the same Options.
     */
    public static class Options {
        /**
         * Public and false by default, unlike the other fields, which are set only through the
         * chained setters below.
         */
        public boolean cancelable;
        private int layout;
        private int width;
        private int theme;
        private boolean titleBar;
        private CharSequence title;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Options layout(int layoutId) {
            this.layout = layoutId;
            return this;
        }

        /**
         * @param width a dimen resource id when greater than 0, else a LayoutParams value such as
         *              MATCH_PARENT (0, the default, keeps the theme's width)
         */
        public Options width(int width) {
            this.width = width;
            return this;
        }

        public Options theme(int styleId) {
            this.theme = styleId;
            return this;
        }

        public Options cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Options titleBar(boolean titleBar) {
            this.titleBar = titleBar;
            return this;
        }

        /**
         * The string is resolved at once, so the Options hold the text, not the resource id.
         */
        public Options title(int resId) {
            return title(ResUtil.getString(resId));
        }

        public Options title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Options positive(int resId, DialogInterface.OnClickListener listener) {
            return positive(ResUtil.getString(resId), listener);
        }

        /**
         * Text and listener are set together, and calling again replaces both.
         */
        public Options positive(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Options negative(int resId, DialogInterface.OnClickListener listener) {
            return negative(ResUtil.getString(resId), listener);
        }

        public Options negative(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }
    }
}
