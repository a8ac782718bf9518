// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the anti-addiction area.
package stubs;

final class AntiApi {
    static void register() {
    }
}
