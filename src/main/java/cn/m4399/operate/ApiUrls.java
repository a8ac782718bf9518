/*
 * Holds the fixed endpoints of the two captcha requests; the class cannot be instantiated.
 */
package cn.m4399.operate;

public final class ApiUrls {
    public static final String BIND_PHONE_CAPTCHA = "https://m.operate-api.example/openapiv2/oauth-bindPhoneCaptcha.html";
    public static final String SMS_CAPTCHA = "https://m.api.example/openapiv2/oauth-smCaptcha.html";

    private ApiUrls() {
    }
}
