package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Hosts the fragment that AbsActivity.builder names, with the builder's arguments, and hands it
 * Back presses; the results of the activities that the fragment starts reach it through FragmentActivity.
 */
public class OperateActivity extends AbsActivity {
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, getIntent().getStringExtra(KEY_FRAGMENT),
                    getIntent().getBundleExtra(KEY_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof HtmlFragment && ((HtmlFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
