/*
 * Stores anti-addiction int values in the private shared preferences file sdk_anti_module. Each
 * accessor gets the file through getPrefs. When no context is available, writes do nothing and
 * reads return 0.
 */
package cn.m4399.operate.addiction.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.DeviceEncoder;

final class AntiPrefs {

    private static SharedPreferences getPrefs() {
        Context ctx = DeviceEncoder.getInstance().getContext();
        if (null == ctx) {
            return null;
        }
        return ctx.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    static void putInt(String name, int value) {
        SharedPreferences sp = getPrefs();
        if (null == sp) {
            return;
        }
        sp.edit().putInt(name, value).apply();
    }

    static int getInt(String name) {
        SharedPreferences sp = getPrefs();
        if (null == sp) {
            return 0;
        }
        return sp.getInt(name, 0);
    }

    static void addInt(String name, int appends) {
        SharedPreferences sp = getPrefs();
        if (null == sp) {
            return;
        }
        // A missing key counts as 0. For example, a stored 3 plus 2 stores 5; the int sum wraps on
        // overflow, and apply writes asynchronously.
        int current = sp.getInt(name, 0);
        int sum = current + appends;
        sp.edit().putInt(name, sum).apply();
    }

    static void clear() {
        SharedPreferences sp = getPrefs();
        if (null == sp) {
            return;
        }
        sp.edit().clear().apply();
    }

}
