package cn.m4399.operate.component;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Hosts the fragment that AbsActivity.builder names, with the builder's arguments, and hands it
 * Back presses and activity results.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests that the fragment started itself were handed to it by super.
        if ((requestCode >> 16) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
