package cn.m4399.operate;

import android.app.Activity;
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

    /**
     * Opens the game box's page of routeId through its router; extra goes along under the key tag.
     */
    public static void route(Activity activity, int routeId, String extra, String tag) {
        activity.startActivity(new Intent("com.m4399.gamecenter.action.ROUTER").setPackage("com.m4399.gamecenter")
                .putExtra("route_id", routeId).putExtra(tag, extra));
    }
}
