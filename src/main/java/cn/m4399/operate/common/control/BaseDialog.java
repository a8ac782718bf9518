/*
 * Builds a dialog from a layout whose title area, main area and button row are filled from a
 * DialogParams record. DialogBuilder's setters only store values in that record; create() fills in
 * a default layout and theme when none was given and passes the record to the constructor, which
 * inflates a separate layout of ready-made title and message views and applies cancelability. When
 * the dialog is created, onCreate inflates the chosen layout, looks up the title and main areas
 * and runs initViews, which sets up title, content and buttons in that order and then attaches the
 * dismiss listener. Ready-made views are moved out of the sections layout into those areas, so
 * each can be placed only once per dialog. A dialog made with the public (context, theme)
 * constructor has no params and skips all of this.
 */
package cn.m4399.operate.common.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * 基础 Dialog 支持自定义设置 Dialog 的各个模块的控件。
 * <p>
 * 使用 {@link DialogBuilder} 构建{@link BaseDialog} 实例,
 *
 * <pre>
 *     BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder( activity)
 *                  .setLayout( layoutId)
 *                  .setMessage( message)
 *                  .setTitle( title)
 *                  .setPositiveButton( okText, this)
 *                  .setNegativeButton( cancelText, this);
 *     mDialog = builder.create();
 *
 *     if (mDialog != null) mDialog.show();
 * </pre>
 * <p>
 * 开发者需要自行解析 Dialog 的模块、对应的关键元素，才能根据需求更改。
 * <pre>
 *     public void initViews() {
 *          setupTitle();       // 设置标题
 *          setupContent();     // 设置消息
 *          setupButtons();     // 设置左右按钮
 *     }
 * </pre>
 */
public class BaseDialog extends Dialog {

    private static final int SECTION_TITLE = 0;
    private static final int SECTION_CONTENT = 1;

    /**
     * Null only for dialogs from the public constructor; onCreate and initViews check this before
     * reading it.
     */
    protected DialogParams params;

    /**
     * Both areas are looked up in onCreate from the content layout, so they stay null until the
     * dialog is created, and setTitle and setMessage do nothing before then.
     */
    protected FrameLayout titleArea;
    protected FrameLayout mainArea;
    /**
     * Holds the default title, message and closable-title views until they are moved into the
     * dialog; it is never shown itself.
     */
    protected LinearLayout sectionsLayout;
    protected View contentView;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    protected BaseDialog(Context context, DialogParams params) {
        super(context, params.themeRes);

        this.params = params;
        // Inflated with no parent so its children are free to be detached and re-added to the
        // dialog's own areas.
        this.sectionsLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                ResUtil.layoutId("m4399_com_base_dialog_default_sections"), null, false);

        setCancelable(this.params.cancelable);
    }

    /**
     * A custom message view takes priority; otherwise the text goes through setMessage, which adds
     * nothing when the text is null, leaving the main area empty.
     */
    private void setupContent() {
        if (params.messageView != null) {
            mainArea.addView(params.messageView);
        } else {
            setMessage(params.messageText);
        }
    }

    /**
     * Picks the title in order: a custom view, then text with a close button, then plain text;
     * with neither view nor text, the title area and the separator (if the layout has one) are
     * hidden.
     */
    private void setupTitle() {
        if (null != params.titleView) {
            titleArea.addView(params.titleView);
        } else if (null != params.titleText) {
            if (params.showCloseButton) {
                final LinearLayout titleSection = sectionsLayout.findViewById(ResUtil.id("base_dialog_dismissable_title"));

                ((TextView) titleSection.findViewById(ResUtil.id("tv_title")))
                        .setText(params.titleText);

                ((ImageButton) titleSection.findViewById(ResUtil.id("iv_dismiss")))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dismiss();
                            }
                        });

                // A view can have only one parent, so it is detached from the sections holder
                // first; adding it while still attached would throw IllegalStateException.
                sectionsLayout.removeView(titleSection);
                titleArea.addView(titleSection);
            } else {
                setTitle(params.titleText);
            }
        } else {
            titleArea.setVisibility(View.GONE);
            ImageView separator = findViewById(ResUtil.id("base_dialog_separator"));
            if (null != separator) {
                separator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Buttons are looked up by id in the dialog's layout, so a layout without them gets no
     * buttons. A button with no text is hidden; a button with text but no listener is shown and
     * its clicks do nothing. A click never dismisses the dialog by itself, so a listener must call
     * dismiss if it wants that.
     */
    private void setupButtons() {
        boolean showPositiveButton = params.positiveText != null;
        boolean showNegativeButton = params.negativeText != null;

        // Right button is Next or OK
        Button btn = findViewById(ResUtil.id("base_dialog_right_btn"));
        if (null != btn) {
            if (showPositiveButton) {
                btn.setText(params.positiveText);

                if (null != params.positiveListener) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The which argument is 1 for the right button and 0 for the left, so
                            // one listener can serve both and tell them apart.
                            params.positiveListener.onClick(BaseDialog.this, 1);
                        }
                    });
                }
            } else {
                btn.setVisibility(View.GONE);
            }
        }

        // Left button is Cancel
        btn = findViewById(ResUtil.id("base_dialog_left_btn"));
        if (null != btn) {
            if (showNegativeButton) {
                btn.setText(params.negativeText);

                if (null != params.negativeListener) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            params.negativeListener.onClick(BaseDialog.this, 0);
                        }
                    });
                }
            } else {
                btn.setVisibility(View.GONE);
            }
        }

        // Hide buttons container if none of the buttons is showing.
        if (!showNegativeButton && !showPositiveButton) {
            LinearLayout btnContainer = findViewById(ResUtil.id("base_dialog_ll_btns_container"));
            if (null != btnContainer) {
                btnContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made with the public constructor: a plain dialog whose content the caller sets.
        if (null == params) {
            return;
        }

        // With a size, the inflated view is set with that width and height; otherwise the layout
        // is set by id and keeps the size it declares.
        View content = LayoutInflater.from(getContext()).inflate(params.layoutRes, null, false);
        if (null != params.size) {
            setContentView(content, new ViewGroup.LayoutParams(
                    params.size.first, params.size.second));
        } else {
            setContentView(params.layoutRes);
        }

        // Looked up only after setContentView, because findViewById searches the content just set;
        // initViews needs both.
        titleArea = findViewById(ResUtil.id("base_dialog_title_erea"));
        mainArea = findViewById(ResUtil.id("base_dialog_main_content"));

        initViews();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Moves the default title view out of the sections holder on the first call; a later call
        // no longer finds it there and changes nothing.
        TextView tv = sectionsLayout.findViewById(ResUtil.id("base_dialog_default_title"));
        if (title != null && null != tv && null != titleArea) {
            tv.setText(title);

            sectionsLayout.removeView(tv);
            titleArea.addView(tv);
        }
    }

    /**
     * 设置消息内容
     *
     * @param msg 消息文本
     */
    public void setMessage(CharSequence msg) {
        // Same one-time move as setTitle, into the main area instead; a null message leaves the
        // main area untouched.
        TextView tv = sectionsLayout.findViewById(ResUtil.id("base_dialog_default_content"));
        if (msg != null && null != tv && null != mainArea) {
            tv.setText(msg);

            sectionsLayout.removeView(tv);
            mainArea.addView(tv);
        }
    }

    /**
     * Protected so subclasses can override it; an override that does not call this leaves title,
     * content, buttons and dismiss listener unset.
     */
    protected void initViews() {
        if (null != params) {
            setupTitle();
            setupContent();
            setupButtons();
            if (null != params.dismissListener) {
                setOnDismissListener(params.dismissListener);
            }
        }
    }

    /**
     * Value record written by DialogBuilder and read by the dialog; int fields left at 0 count as
     * unset, and create() replaces those with defaults for layout and theme.
     */
    private static class DialogParams {

        /**
         * 对话框主题
         */
        public int themeRes;
        /**
         * 布局id，默认：m4399_com_base_dialog
         */
        public int layoutRes;
        /**
         * 对话框尺寸 {@code <width, height>}，为空时按布局自身尺寸显示
         */
        public Pair<Integer, Integer> size;
        /**
         * 对话框是否可取消
         */
        public boolean cancelable;
        public CharSequence titleText;
        public View titleView;
        /**
         * Only used when titleText is set and titleView is not.
         */
        public boolean showCloseButton;
        public CharSequence messageText;
        public View messageView;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;
        /**
         * The Activity given to the builder; create() constructs the dialog with it.
         */
        public Context context;
        public DialogInterface.OnDismissListener dismissListener;

        public DialogParams(Context context) {
            this.context = context;
        }

        @Override
        public String toString() {
            return "BuildParams [mCancelable=" + cancelable + ", mTitleText=" + titleText + ", mMessage=" + messageText + ", mPositiveButtonText=" + positiveText + ", mNegativeButtonText=" + negativeText + "]";
        }
    }

    /**
     * Collects settings into a single params record; every setter returns the builder so calls can
     * be chained, and nothing is validated until create().
     */
    public static class DialogBuilder {
        /**
         * Each builder writes to its own params, which create() uses.
         */
        public DialogParams params;

        public DialogBuilder(Context context) {
            // Any non-Activity context, such as the application context, makes the constructor
            // throw IllegalArgumentException.
            if (context instanceof Activity) {
                params = new DialogParams(context);
            } else
                throw new IllegalArgumentException("Only Activity context can be used to create BaseDialog");
        }

        public DialogBuilder setLayout(int layoutResId) {
            params.layoutRes = layoutResId;
            return this;
        }

        public DialogBuilder setTheme(int theme) {
            params.themeRes = theme;
            return this;
        }

        public DialogBuilder setSize(Pair<Integer, Integer> size) {
            params.size = size;
            return this;
        }

        public DialogBuilder setCancelable(boolean isCancelable) {
            params.cancelable = isCancelable;
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            params.titleText = title;
            return this;
        }

        /**
         * A null view is ignored, so an earlier title view stays set.
         */
        public DialogBuilder setTitleView(View view) {
            if (view != null) {
                params.titleView = view;
            }
            return this;
        }

        public DialogBuilder setTitleWithClose(CharSequence title, boolean withCloseButton) {
            params.titleText = title;
            params.showCloseButton = withCloseButton;
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            params.messageText = message;
            return this;
        }

        public DialogBuilder setMessageView(View messageView) {
            params.messageView = messageView;
            return this;
        }

        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener clickListener) {
            params.positiveText = text;
            params.positiveListener = clickListener;
            return this;
        }

        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener clickListener) {
            params.negativeText = text;
            params.negativeListener = clickListener;
            return this;
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            params.dismissListener = listener;
            return this;
        }

        /**
         * Values of zero or below count as unset; for example, a builder with no setLayout call
         * has layoutRes 0 and gets the default layout. Each call makes a new dialog, but all of
         * them read this builder's one params object.
         */
        public BaseDialog create() {
            if (params.layoutRes <= 0)
                params.layoutRes = ResUtil.layoutId("m4399_com_base_dialog");
            if (params.themeRes <= 0)
                params.themeRes = ResUtil.styleId("m4399.Theme.Dialog.Base");

            return new BaseDialog(params.context, params);
        }
    }
}
