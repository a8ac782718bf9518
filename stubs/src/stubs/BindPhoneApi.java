// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the phone binding area.
package stubs;

final class BindPhoneApi {
    static void register() {
    }
}
