package cn.m4399.operate.component;

import android.support.annotation.Keep;

/**
 * The JS object "operateSDK" of the pages that anti-addiction links open in an HtmlDialog. The
 * SDK's code names none of its methods.
 */
@Keep
public class BBSJsInterface {
}
