package cn.m4399.operate;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Starts the pages of host programs.
 */
public final class Router {
    private Router() {
    }

    /**
     * Starts the game box's activity for the OAuth action; its result comes back to the fragment
     * under requestCode.
     */
    public static void startOAuth(Fragment fragment, String action, int requestCode) {
        fragment.startActivityForResult(new Intent(action).setPackage("com.m4399.gamecenter"), requestCode);
    }
}
