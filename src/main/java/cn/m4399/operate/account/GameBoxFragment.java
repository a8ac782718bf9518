package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Logs in through the game box: starts its OAuth activity for the action of the argument
 * LoginRelay.ACTION_OAUTH_KEY and hands the result to LoginRelay, which finishes the host.
 */
public class GameBoxFragment extends Fragment {
    private final LoginRelay loginRelay = new LoginRelay();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            loginRelay.startLoginActivity(this, getArguments().getString(LoginRelay.ACTION_OAUTH_KEY));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginRelay.onAuthActivityResult(getActivity(), requestCode, resultCode, data);
    }
}
