// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the login area.
package stubs;

final class LoginApi {
    static void register() {
    }
}
