/*
 * Resolves resources by name against the application's own package through getIdentifier, using
 * the one stored context, which init must set before any call. Each resource type has one real
 * method and several alias names that call it. For strings, getString(String) returns an id while
 * getString(int) returns the text.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Resource lookup by name in the app's own package. A String name gives the resource id; an int id
 * gives the value. Readied by OperateCenter's init.
 */
public final class ResUtil {
    private static Context context;

    private ResUtil() {
    }

    static void init(Context ctx) {
        // Keeps the application context rather than the activity passed in, so the static field
        // does not hold an activity after it is destroyed.
        context = ctx.getApplicationContext();
    }

    private static int identifier(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, and every wrapper
        // below passes that 0 on.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    // string ids
    public static int stringId(String name) {
        return identifier(name, "string");
    }

    public static int getStringId(String name) { return stringId(name); }

    public static int string(String name) { return stringId(name); }

    public static int getResId(String name) { return stringId(name); }

    public static int getString(String name) { return stringId(name); }

    // string values
    public static String getString(int id) {
        return context.getString(id);
    }

    public static String string(int id) { return getString(id); }

    public static CharSequence getText(int id) {
        return context.getText(id);
    }

    /**
     * args fill the string's format placeholders; getString(int, Object...) makes the same call.
     */
    public static String format(int id, Object... args) {
        return context.getString(id, args);
    }

    public static String getString(int id, Object... args) { return format(id, args); }

    // view ids
    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int getViewId(String name) { return id(name); }

    public static int viewId(String name) { return id(name); }

    public static int getId(String name) { return id(name); }

    // layouts
    public static int layoutId(String name) {
        return identifier(name, "layout");
    }

    public static int getLayoutId(String name) { return layoutId(name); }

    public static int layout(String name) { return layoutId(name); }

    // dimens
    public static int dimenId(String name) {
        return identifier(name, "dimen");
    }

    public static int dimen(String name) { return dimenId(name); }

    public static int getDimen(String name) { return dimenId(name); }

    // drawables
    public static int drawableId(String name) {
        return identifier(name, "drawable");
    }

    public static int getDrawableId(String name) { return drawableId(name); }

    public static int drawable(String name) { return drawableId(name); }

    // styles
    public static int styleId(String name) {
        return identifier(name, "style");
    }

    public static int getStyleId(String name) { return styleId(name); }

    public static int style(String name) { return styleId(name); }

    // colour ids
    public static int colorId(String name) {
        return identifier(name, "color");
    }

    public static int getColorId(String name) { return colorId(name); }

    public static int color(String name) { return colorId(name); }

    public static int getColor(String name) { return colorId(name); }

    // colour values
    public static int color(int id) {
        return context.getResources().getColor(id);
    }

    public static int getColor(int id) { return color(id); }

    public static int dip2px(float dp) {
        // Adds 0.5 before truncating so the result rounds to the nearest pixel; for example, 3 dp
        // at density 1.5 is 4.5, plus 0.5 gives 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
