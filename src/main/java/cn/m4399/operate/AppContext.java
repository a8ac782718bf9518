package cn.m4399.operate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The application context of the game, readied by OperateCenter's init.
 */
public final class AppContext {
    private static AppContext instance;

    private final Context context;
    /** Name of the SDK's own folder under the app's file and cache directories. */
    public final String dirName = "m4399operate";

    private AppContext(Context context) {
        this.context = context;
    }

    static void init(Context ctx) {
        instance = new AppContext(ctx.getApplicationContext());
    }

    public static AppContext instance() {
        return instance;
    }

    public static Context get() {
        return instance.context;
    }

    public static Context context() { return get(); }

    public static View inflate(int layoutRes) {
        return LayoutInflater.from(get()).inflate(layoutRes, null);
    }
}
