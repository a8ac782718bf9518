package cn.m4399.operate.component;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.DeviceEncoder;

/**
 * The JS object "operateSDK" of the pages that anti-addiction links open in an HtmlDialog.
 */
@Keep
public class BBSJsInterface {

    /**
     * The device string the SDK sends with its requests, so the page can ask for the user's data.
     */
    @JavascriptInterface
    public String device() {
        return DeviceEncoder.getInstance().encode();
    }
}
