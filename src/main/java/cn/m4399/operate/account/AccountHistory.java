package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The accounts that logged in on this device, the latest first, each once.
 */
final class AccountHistory {
    private static final String KEY = "account_history";

    private AccountHistory() {
    }

    static void add(String account) {
        List<String> accounts = new ArrayList<>(Arrays.asList(TextUtils.split(Prefs.getString(KEY, ""), "\n")));
        accounts.remove(account);
        accounts.add(0, account);
        Prefs.putString(KEY, TextUtils.join("\n", accounts));
    }
}
