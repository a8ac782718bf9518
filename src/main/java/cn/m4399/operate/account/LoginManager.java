/*
 * Runs the login flows of the process-wide LoginManager singleton. startLogin, login and
 * loginWithAccount each store the activity, login type and result callback in shared fields, then
 * route through game box OAuth, the quick-login prompt, a web login page or a session check. The
 * web and service routes report back through onAccountInfoFetched or notifyLoginCallback, and a
 * valid account goes on through the quick-login dialog, session saving and activation.
 * notifyLoginCallback hands out each stored callback once, so a newer flow replaces an unfinished
 * one's callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.component.BannerNotice;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.lang.ref.WeakReference;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private static final String QUICK_LOGIN_KEY = "key_use_quick_login";

    /**
     * Single-shot slot: each entry point sets it, and notifyLoginCallback clears it just before
     * invoking it.
     */
    private ResultCallback<AuthSession> loginCallback;
    /**
     * Held weakly so a finished activity can be collected; onAccountInfoFetched and showGreeting
     * read it back.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Checked in onActivationDone; only 20, 21, 22 and 23 save an auto-login record.
     */
    private int loginType;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * State is stored first because every route finishes later through callbacks that read it.
     */
    public void startLogin(final Activity activity, int loginType, ResultCallback<AuthSession> callback) {
        activityRef = new WeakReference<>(activity);
        this.loginType = loginType;
        loginCallback = callback;

        if (canSwitchUser()) {
            startGameBoxOAuth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else if (isQuickLoginEnabled()) {
            final QuickLoginPrompt prompt = new QuickLoginPrompt();
            prompt.check(new PromptCallback(this, prompt, activity));
        } else {
            switchAccount(true, activity);
        }
    }

    /**
     * Indicate whether it is able to switch users.
     *
     * @return True if it is able to switch users. Otherwise return false.
     */
    final boolean canSwitchUser() {
        // Both must hold: an installed game box is not enough unless the login config's
        // gameBoxLogin flag is set.
        return ActivityUtils.isGameBoxInstalled() && DeviceEncoder.getInstance().loginConfig().gameBoxLogin;
    }

    /**
     * The page opens with the OAUTH action, which LoginWebFragment passes on to its LoginRelay.
     */
    void loginWithOAuth(final Activity activity, String refreshToken, String udid, LoginService service) {
        service.requestLoginUrl(refreshToken, udid, new ResultCallback<String>() {
            @Override
            public void onResult(ApiResult<String> result) {
                if (result.isSuccess()) {
                    startLoginFragment(activity, ResUtil.stringId("m4399_ope_account_login"),
                            result.getData(), "com.m4399.gamecenter.action.OAUTH");
                } else {
                    // Login failed
                    notifyLoginCallback(new ApiResult<AuthSession>(result));
                }
            }
        });
    }

    /**
     * Like loginWithOAuth, but asks a fresh LoginService for the switch page, passes useSdkAccount
     * through and tags the page with SWITCH_USER.
     */
    void switchAccount(boolean useSdkAccount, final Activity activity) {
        new LoginService().requestSwitchUrl(useSdkAccount, new ResultCallback<String>() {
            @Override
            public void onResult(ApiResult<String> result) {
                if (result.isSuccess()) {
                    startLoginFragment(activity, ResUtil.stringId("m4399_ope_account_switch"),
                            result.getData(), "com.m4399.gamecenter.action.SWITCH_USER");
                } else {
                    // Login failed
                    notifyLoginCallback(new ApiResult<AuthSession>(result));
                }
            }
        });
    }

    /**
     * LoginWebFragment reads ACTION_OAUTH_KEY and falls back to the OAUTH action when it is
     * absent.
     */
    private void startLoginFragment(Activity activity, int title, String entryUrl, String action) {
        Bundle args = new Bundle();
        args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", title);
        args.putString("HtmlFragment.KEY_ENTRY_URL", entryUrl);
        args.putString(LoginRelay.ACTION_OAUTH_KEY, action);

        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(LoginWebFragment.class)
                .extras(args)
                .start();
    }

    /**
     * Static and called from AuthResultCallback as well as startLogin; the action travels as an
     * extra under ACTION_OAUTH_KEY.
     */
    static void startGameBoxOAuth(Activity activity, String action) {
        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .extra(LoginRelay.ACTION_OAUTH_KEY, action)
                .start();
    }

    /**
     * activityRef is set before the validity check, but an invalid session is answered directly
     * with INVALID and leaves any earlier loginType and loginCallback in place.
     */
    public void loginWithAccount(Activity activity, AuthSession session, int loginType,
            ResultCallback<AuthSession> callback) {
        activityRef = new WeakReference<>(activity);
        if (!session.isValid()) {
            callback.onResult(new ApiResult<>(ApiResult.INVALID, session));
            return;
        }

        this.loginType = loginType;
        loginCallback = callback;

        new LoginService().checkSession(session, new ResultCallback<LoginInfo>() {
            @Override
            public void onResult(ApiResult<LoginInfo> result) {
                onAccountInfoFetched(result);
            }
        });
    }

    /**
     * Shows a loading dialog and checks the login state of the device.
     *
     * @param activity Activity that shows the dialogs
     * @param callback login result callback
     */
    void login(final Activity activity, int loginType, final ResultCallback<AuthSession> callback) {
        activityRef = new WeakReference<>(activity);
        this.loginType = loginType;
        loginCallback = callback;

        final ProgressDialog dialog = new ProgressDialog(activity, ResUtil.stringId("m4399_ope_loading"));
        dialog.show();

        final LoginService service = new LoginService();
        service.checkLogin(true, new AuthResultCallback(this, activity, dialog, service));
    }

    /**
     * Common sink for the shown routes: it continues only with non-null info, a valid session and
     * an activity still held by activityRef, and anything else counts as a failed login.
     */
    void onAccountInfoFetched(ApiResult<LoginInfo> result) {
        final LoginInfo info = result.getData();
        if (info != null && info.session.isValid() && activityRef != null && activityRef.get() != null) {
            startQuickLogin(activityRef.get(), info);
            return;
        }

        // Login failed
        AuthSession session = info == null ? new AuthSession() : info.session;
        // With null info an empty AuthSession is sent; otherwise info.session is reported and then
        // stored on DeviceEncoder even though the login failed.
        notifyLoginCallback(new ApiResult<AuthSession>(result, session));

        if (info != null) {
            DeviceEncoder.getInstance().setSession(info.session);
        }
    }

    private void startQuickLogin(final Activity activity, LoginInfo quickLogin) {
        // With no quick-login offer, the session counts as an OK result right away; otherwise the
        // dialog's answer takes the same path.
        if (quickLogin.hasQuickLogin()) {
            new QuickLoginDialog().show(activity, quickLogin, new ResultCallback<AuthSession>() {
                @Override
                public void onResult(ApiResult<AuthSession> result) {
                    onLoginResult(activity, result);
                }
            });
        } else {
            onLoginResult(activity, new ApiResult<AuthSession>(ApiResult.OK, quickLogin.session));
        }
    }

    /**
     * On success, the session is stored and added to history before activation, so both happen
     * whatever activation returns.
     */
    private void onLoginResult(final Activity activity, ApiResult<AuthSession> result) {
        if (!result.isSuccess()) {
            notifyLoginCallback(result);
            return;
        }

        final AuthSession session = result.getData();
        DeviceEncoder.getInstance().setSession(session);
        AccountHistory.add(session.account);

        if (session.activated) {
            onActivationDone(result);
        } else {
            new Activation().start(activity, session, new ResultCallback<AuthSession>() {
                @Override
                public void onResult(ApiResult<AuthSession> result) {
                    onActivationDone(result);
                }
            });
        }
    }

    private void onActivationDone(ApiResult<AuthSession> result) {
        // Save the auto-login record for these login types
        if (loginType == 20 || loginType == 23 || loginType == 22 || loginType == 21) {
            AutoLoginStore.save(DeviceEncoder.getInstance().currentUser());
        }

        notifyLoginCallback(result);
        showGreeting(result.getData());

        NoticeManager.getInstance().setLoggedIn(true);
    }

    /**
     * Worked mapping: 0, 100 or 200 become 16; 18, 20, 22, 23, 607 and 608 pass through; anything
     * else, such as 404, becomes 25. 607 and 608 are delivered as unsuccessful even when the
     * result succeeded.
     */
    void notifyLoginCallback(ApiResult<AuthSession> result) {
        if (loginCallback != null) {
            // Map the internal result code to the code handed to the caller
            int resultCode = result.getCode();
            int code;
            if (resultCode == 0 || resultCode == 200 || resultCode == 100) {
                code = 16;
            } else if (resultCode == 22 || resultCode == 18 || resultCode == 20 || resultCode == 23
                    || resultCode == 607 || resultCode == 608) {
                code = result.getCode();
            } else {
                code = 25;
            }

            // Clearing before the call lets the callback start a new flow with its own callback; a
            // repeat notify only logs a warning.
            ResultCallback<AuthSession> callback = loginCallback;
            loginCallback = null;

            callback.onResult(new ApiResult<AuthSession>(
                    code,
                    code != 607 && code != 608 && result.isSuccess(),
                    result.getMessage(), result.getData()
            ));
        } else {
            Logger.warn("WARNING: Login callback is NULL!");
        }
    }

    /**
     * Shows the greeting as a top-centred banner whose width comes from a dimension resource; it
     * reads activityRef, so an activity must still be held.
     */
    private void showGreeting(AuthSession session) {
        final TextView greeting = (TextView) AppContext.inflate(ResUtil.layoutId("m4399_ope_banner_login_greeting"));
        greeting.setText(session.greeting);
        greeting.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the check runs on the first draw pass only;
                // returning false cancels that frame, and the next one draws with the new gravity.
                greeting.getViewTreeObserver().removeOnPreDrawListener(this);
                if (greeting.getLineCount() > 1) {
                    greeting.setGravity(Gravity.LEFT);
                }
                return false;
            }
        });

        final BannerNotice banner = BannerNotice.newInstance().setView(greeting)
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                .setAnimations(android.R.style.Animation_Toast)
                .setWidth(activityRef.get()
                        .getResources()
                        .getDimensionPixelOffset(ResUtil.dimenId("m4399_ope_login_banner_width")))
                .showDelayed(1000L);

        // The banner appears after 1000 ms; this runnable, posted with the same delay, then calls
        // dismissAfter(3000L).
        greeting.postDelayed(new Runnable() {
            @Override
            public void run() {
                banner.dismissAfter(3000L);
            }
        }, 1000L);
    }

    /**
     * Written as false once a web login finishes without a captcha failure; no shown code sets it
     * back to true.
     */
    void clearQuickLoginFlag() {
        Prefs.putBoolean(QUICK_LOGIN_KEY, false);
    }

    boolean isQuickLoginEnabled() {
        return Prefs.getBoolean(QUICK_LOGIN_KEY, true);
    }
}
