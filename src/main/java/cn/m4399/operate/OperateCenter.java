/*
 * Holds one eager singleton that a game initializes once it has an activity. init readies the
 * application context and resources, stores the config and listener, initializes DeviceEncoder,
 * hooks the activity lifecycle callbacks and reports the current login at once. The lifecycle
 * follower keeps DeviceEncoder's current activity pointing at the one most recently created or
 * resumed. logout clears the session, auto-login and notice state on which init's report is based.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.account.AutoLoginStore;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.addiction.anti.AntiController;

/**
 * The SDK's entry for a game: init with the game's activity, config and init listener.
 */
public class OperateCenter {
    private static final OperateCenter instance = new OperateCenter();

    private OperateConfig config;
    private OnInitGloabListener initListener;
    private Application followed;

    public static OperateCenter getInstance() {
        return instance;
    }

    /**
     * Readies the SDK and tells the listener whether a user is logged in. From here on the SDK
     * follows the game's current activity.
     */
    public void init(Activity activity, OperateConfig config, OnInitGloabListener listener) {
        Application app = activity.getApplication();
        // These come first because Prefs and ResUtil read the context that these calls store.
        AppContext.init(app);
        ResUtil.init(app);
        this.config = config;
        this.initListener = listener;
        DeviceEncoder encoder = DeviceEncoder.getInstance();
        encoder.init(activity, config);
        // Registering only when the application changes keeps repeated init calls from adding a
        // second follower.
        if (followed != app) {
            app.registerActivityLifecycleCallbacks(new ActivityFollower());
            followed = app;
        }

        AuthSession session = encoder.authSession();
        // Called synchronously before init returns; the user is passed only when the session is
        // valid, and null otherwise.
        listener.onInitFinished(session.isValid(), session.isValid() ? session.getUser() : null);
    }

    public OperateConfig getConfig() {
        return config;
    }

    public OnInitGloabListener getOnInitGloabListener() {
        return initListener;
    }

    /** Ends the session of the logged-in user; the next login starts from the device check. */
    public void logout() {
        DeviceEncoder.getInstance().setSession(null);
        // No auto-login of the account afterwards.
        AutoLoginStore.clear();
        NoticeManager.getInstance().setLoggedIn(false);
    }

    private static class ActivityFollower implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            DeviceEncoder.getInstance().setActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume also updates the activity, so going back to an older activity makes it
            // current again before AntiController's pending prompts are asked to show.
            DeviceEncoder.getInstance().setActivity(activity);
            AntiController.getInstance().showPending();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is still the current one, so finishing a
            // background activity does not drop the one in front.
            if (DeviceEncoder.getInstance().getActivity() == activity) {
                DeviceEncoder.getInstance().setActivity(null);
            }
        }
    }

    public interface OnInitGloabListener {
        void onInitFinished(boolean isLogin, User user);

        void onSwitchUserAccountFinished(boolean isLogin, User user);
    }

    public interface OnPhoneBindResultListener {
        void onPhoneBindResult(int code, String message);
    }

    public interface OnCheckPhoneBindStateListener {
        void onCheckPhoneBindState(int state, String message);
    }

    public interface NameAuthSuccessListener {
        /** authResult: what the real-name check answered (AuthSession.authResult). */
        void onAuthSuccess(String authResult);

        void onCancel();
    }
}
