/*
 * Drives the anti-addiction UI: full dialogs from DialogInfo, chained popups from PopupInfo,
 * bubble banners from BubbleInfo, and the actions their buttons trigger. showDialog and showPopup
 * both go through prepareDialog, which closes whatever the dialog field holds, so only one such
 * dialog is kept there at a time. Bubbles are tracked separately in bubbleView, and dismiss()
 * tears down both. Buttons with the NEW_POPUPS action look up their next screen by key in the
 * shared popups map, and other actions go to handleButton.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.ButtonInfo;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.ActionEntity;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PopupAction;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Router;
import cn.m4399.operate.VisitorInfo;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.realname.auth.AuthLabelApi;
import cn.m4399.operate.realname.auth.NameAuthDialog;
import cn.m4399.operate.component.BBSJsInterface;
import cn.m4399.operate.component.BannerNotice;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import java.util.Map;

class AntiDialogController {

    /**
     * The controller of anti dialogs.
     */
    private final AntiController controller;

    /**
     * Name authentication dialog shown to improve the user info.
     */
    NameAuthDialog nameAuthDialog;

    /**
     * Current showing dialog.
     */
    private Dialog dialog;

    /**
     * Bubble banner currently shown.
     */
    private BannerNotice bubbleView;

    /**
     * Touch radius around the float icon position.
     */
    private int hitRadius;

    /**
     * Touch listener of the dialogs, triggers the float icon when touched near its position.
     */
    private TouchListener listener = new TouchListener() {
        @Override
        public void onTouch(MotionEvent ev) {
            // Raw coordinates are used so the check does not depend on the dialog window's own
            // position.
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            int cx = DeviceEncoder.getInstance().getFloatIcon().getPosition().get("x");
            int cy = DeviceEncoder.getInstance().getFloatIcon().getPosition().get("y");

            // The hit box reaches a third of the radius left of and above the icon point, but the
            // full radius right and below it. Example: with hitRadius 200 px and the icon at (50,
            // 300), x must lie in (-16, 250) and y in (234, 500).
            if (x > cx - hitRadius / 3 && x < cx + hitRadius
                    && y > cy - hitRadius / 3 && y < cy + hitRadius) {
                DeviceEncoder.getInstance().getFloatIcon().onTouched();
            }
        }
    };

    AntiDialogController(AntiController controller) {
        this.controller = controller;
    }

    /**
     * Close any secondary dialog.
     */
    private void sendCloseBroadcast(Activity activity) {
        // This is sent before a new dialog is built, so receivers registered for this action with
        // the app's LocalBroadcastManager can close their secondary dialogs.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("close.secondary.dialog"));
    }

    /**
     * Resolves a NEW_POPUPS button. The key is the button's next value, and the value found in
     * popups decides whether a popup, a bubble or a visitor dialog follows. An unknown key, or a
     * value of another type, does nothing and leaves the current dialog open.
     */
    private void handleActionClick(final Activity activity, final DialogInterface dialog,
                                   final Map<String, Object> popups, String key) {
        if (popups.containsKey(key)) {
            Object popup = popups.get(key);
            if (popup instanceof PopupInfo) {
                // showPopup stores its new dialog in the field before the given dialog is
                // dismissed here.
                showPopup((PopupInfo) popup, popups);
                dialog.dismiss();
            } else if (popup instanceof BubbleInfo) {
                // A bubble does not go through prepareDialog, so the dialog that led to it is
                // closed here.
                showBubble((BubbleInfo) popup);
                dialog.dismiss();
            } else if (popup instanceof VisitorInfo) {
                VisitorInfo visitor = (VisitorInfo) popup;

                final ButtonInfo[] buttons = visitor.buttons;

                // A label is null when the visitor has fewer than one or two buttons. Each
                // listener calls back into this method for NEW_POPUPS, so chained screens share
                // the same popups map.
                AbsDialog.Options params = new AbsDialog.Options().layout(ResUtil.layout("m4399_ope_dialog_anti_visitor"))
                        .width(ResUtil.dimen("m4399_ope_dialog_width_big"))
                        .positive(buttons != null && buttons.length > 0 ? buttons[0].text : null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (buttons[0].action == PopupAction.NEW_POPUPS) {
                                            handleActionClick(activity, dialog, popups, buttons[0].next);
                                        } else {
                                            handleButton(buttons[0], dialog);
                                        }
                                    }
                                })
                        .negative(buttons != null && buttons.length > 1 ? buttons[1].text : null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (buttons[1].action == PopupAction.NEW_POPUPS) {
                                            handleActionClick(activity, dialog, popups, buttons[1].next);
                                        } else {
                                            handleButton(buttons[1], dialog);
                                        }
                                    }
                                });
                // The visitor dialog is not kept in the dialog field, so prepareDialog and
                // dismiss() do not close it.
                new VisitorDialog(activity, visitor, params).show();
                dialog.dismiss();
            }
        }
    }

    private void prepareDialog(Activity activity) {
        // Set the radius of the capture.
        if (hitRadius <= 0) {
            // This is computed once, on the first dialog, as 100 dp in pixels. For example, that
            // is 200 px at density 2 and 300 px at density 3.
            hitRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f,
                    activity.getResources().getDisplayMetrics());
        }

        // Dismiss the showing dialog.
        if (dialog != null && dialog.isShowing()) {
            // The caller overwrites the field right after this, so only the newest dialog is held.
            dialog.dismiss();
        }
    }

    private void handleButton(ButtonInfo button, DialogInterface dialog) {
        // Perform the action of the clicked button.
        PopupAction action = button.action;
        // CLOSE_POPUP and EXIT_GAME dismiss the dialog at once. IMPROVE_INFO leaves it open under
        // the name-auth dialog, and SWITCH_ACCOUNT dismisses it only after a successful switch.
        // Any other action, NEW_POPUPS included, is ignored here.
        switch (action) {
            case CLOSE_POPUP:
                controller.closePopup();
                dialog.dismiss();
                break;
            case IMPROVE_INFO:
                improveInfo();
                break;
            case SWITCH_ACCOUNT:
                switchAccount(dialog);
                break;
            case EXIT_GAME:
                OperateCenter.getInstance().logout();
                dialog.dismiss();
                DeviceEncoder.getInstance().getExitHandler().exit();
                break;
            default:
                break;
        }
    }

    /**
     * To complete name authentication.
     */
    private void improveInfo() {
        // The labels request answers asynchronously. NameAuthCallback then opens the name-auth
        // dialog and stores it in nameAuthDialog.
        AuthLabelApi.requestLabels(new NameAuthCallback(this));
    }

    private void switchAccount(final DialogInterface di) {
        // On failure nothing happens and the dialog stays open. On success, the init listener is
        // told the switch finished and is given the new session's user.
        AccountApi.request(DeviceEncoder.getInstance().getActivity(), 23,
                new ResultCallback<AuthSession>() {
                    @Override
                    public void onResult(ApiResult<AuthSession> result) {
                        if (result.isSuccess()) {
                            if (null != di) {
                                di.dismiss();
                            }
                            OperateCenter.getInstance().getOnInitGloabListener().onSwitchUserAccountFinished(
                                    false, result.getData().getUser());
                        }
                    }
                });
    }

    /**
     * Open the link of the given entity.
     * <p/>
     * If the game center router is available and the entity has a route id, open it in the game
     * center; otherwise, show the url in an html dialog.
     *
     * @param activity The displayed activity.
     * @param entity   action
     */
    private void openEntity(Activity activity, ActionEntity entity) {
        // Both guards only log and return, so tapping a link whose entity is null does nothing.
        if (!ActivityUtils.isAlive(activity)) {
            Logger.d("WARNING:  error for activity is null");
            return;
        }

        if (entity == null) {
            Logger.d("WARNING:  error for entity is null");
            return;
        }

        // Routing needs the game center router to be installed and a nonzero routeId. Otherwise,
        // the entity's url opens in a fullscreen HTML dialog titled with its text.
        if (ActivityUtils.isInstalled("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter")
                && entity.routeId != 0) {
            Router.route(activity, entity.routeId, entity.extra, "extra_main_anti");
        } else {
            new HtmlDialog(activity, entity.url, 0,
                    new AbsDialog.Options().theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                            .title(entity.text)
                            .layout(ResUtil.layout("m4399_ope_support_fragment_html"))
                            .width(WindowManager.LayoutParams.MATCH_PARENT)
                            .cancelable(true)) {
                @Override
                protected void initViews() {
                    // The interface is added after the base views are set up, under the name
                    // operateSDK that page scripts call.
                    super.initViews();
                    // Expose the BBS JS bridge to the page.
                    addJavascriptInterface(new BBSJsInterface(), "operateSDK");
                }
            }.show();
        }
    }

    /**
     * Returns early without a live activity. Otherwise it closes the previous dialog and any
     * secondary ones, then builds a new AddictionDialog, keeps it in the dialog field and shows
     * it.
     */
    public void showDialog(final DialogInfo info) {
        final Activity activity = DeviceEncoder.getInstance().getActivity();
        Logger.d("showDialogInUI->%s", info);
        if (!ActivityUtils.isAlive(activity)) {
            Logger.w("activity is null or isFinishing");
            return;
        }

        prepareDialog(activity);
        sendCloseBroadcast(activity);

        final String url = info.url;
        final ButtonInfo[] buttons = info.buttons;

        // An empty or null url selects the pay layout with normal width. A url selects the
        // addiction layout with the big width.
        AbsDialog.Options params = new AbsDialog.Options().theme(ResUtil.style("m4399.Operate.Theme.Dialog.Translucent"))
                .layout(TextUtils.isEmpty(url) ? ResUtil.layout("m4399_ope_aga_addiction_pay") :
                        ResUtil.layout("m4399_ope_aga_addiction"))
                .width(TextUtils.isEmpty(url) ? ResUtil.dimen("m4399_dialog_width_normal") :
                        ResUtil.dimen("m4399_ope_dialog_width_big"))
                .positive(buttons != null && buttons.length > 0 ? buttons[0].text : null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // These buttons do not chain to new popups: NEW_POPUPS reaches
                                // handleButton's default branch and does nothing.
                                handleButton(buttons[0], dialog);
                            }
                        })
                .negative(buttons != null && buttons.length > 1 ? buttons[1].text : null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleButton(buttons[1], dialog);
                            }
                        });

        dialog = new AddictionDialog(activity, params)
                .setContent(info.content)
                .setUrl(url)
                .setLinkText(info.link == null ? "" : info.link.text)
                .setLinkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openEntity(activity, info.link);
                    }
                })
                .setTouchListener(listener);

        dialog.show();
    }

    /**
     * The popups map is carried into each button listener so that NEW_POPUPS keys can be resolved
     * on click.
     */
    public void showPopup(final PopupInfo info, final Map<String, Object> popups) {
        final Activity activity = DeviceEncoder.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        prepareDialog(activity);

        dialog = new PopupDialog(activity, info)
                .setPrimaryListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listeners read the dialog field at click time, so they act on
                        // whichever dialog the field holds then.
                        ButtonInfo button = info.primaryButton;
                        if (button.action == PopupAction.NEW_POPUPS) {
                            handleActionClick(activity, dialog, popups, button.next);
                        } else {
                            handleButton(button, dialog);
                        }
                    }
                })
                .setSecondaryListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonInfo button = info.secondaryButton;
                        if (button.action == PopupAction.NEW_POPUPS) {
                            handleActionClick(activity, dialog, popups, button.next);
                        } else {
                            handleButton(button, dialog);
                        }
                    }
                })
                .setLinkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openEntity(activity, info.link);
                    }
                })
                .setTouchListener(listener);

        dialog.show();
    }

    /**
     * There is no prepareDialog call here, so a bubble can appear while a dialog is showing.
     */
    public void showBubble(final BubbleInfo bubble) {
        final Activity activity = DeviceEncoder.getInstance().getActivity();
        Logger.d("showBubbleInUI->%s", bubble);

        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        // The previous bubbleView reference is overwritten, so dismiss() reaches only the latest
        // bubble.
        bubbleView = AntiBubbleBuilder.createBubble(bubble, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEntity(activity, bubble.action);
            }
        });
    }

    public void dismiss() {
        // Without a live activity nothing is closed. The fields keep their references after
        // dismissal.
        if (!ActivityUtils.isAlive(DeviceEncoder.getInstance().getActivity())) {
            return;
        }

        // Dismiss current dialog or bubble.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (bubbleView != null) {
            bubbleView.destroy();
        }
    }

}
