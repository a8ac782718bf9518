/*
 * Builds the intent that starts an SDK activity. The fragment's class name goes in as a string
 * extra, and the arguments the Builder collects go in as one Bundle extra when start runs.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's activities that host one fragment; builder() starts one, naming the fragment
 * and its arguments.
 */
public abstract class AbsActivity extends FragmentActivity {
    protected static final String KEY_FRAGMENT = "AbsActivity.KEY_FRAGMENT";
    protected static final String KEY_ARGUMENTS = "AbsActivity.KEY_ARGUMENTS";

    public static Builder builder(Activity activity, Class<? extends Activity> activityClass) {
        return new Builder(activity, activityClass);
    }

    public static class Builder {
        private final Activity activity;
        private final Intent intent;
        private final Bundle arguments = new Bundle();

        Builder(Activity activity, Class<? extends Activity> activityClass) {
            this.activity = activity;
            this.intent = new Intent(activity, activityClass);
        }

        public Builder fragment(Class<? extends Fragment> fragmentClass) {
            intent.putExtra(KEY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        /**
         * Adds all of the bundle to the fragment's arguments.
         */
        public Builder extras(Bundle extras) {
            arguments.putAll(extras);
            return this;
        }

        /**
         * Same as arg: the value goes into the fragment's arguments, not into the intent's own
         * extras.
         */
        public Builder extra(String key, String value) {
            return arg(key, value);
        }

        public Builder arg(String key, String value) {
            arguments.putString(key, value);
            return this;
        }

        public void start() {
            // The arguments bundle is attached here, at start, so every arg, extra and extras call
            // made before start is included. If none were made, an empty bundle is still sent.
            intent.putExtra(KEY_ARGUMENTS, arguments);
            activity.startActivity(intent);
        }
    }
}
