// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the captcha checks area.
package stubs;

final class VerifyApi {
    static void register() {
    }
}
