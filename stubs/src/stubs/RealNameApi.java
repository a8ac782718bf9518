// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the real-name check area.
package stubs;

final class RealNameApi {
    static void register() {
    }
}
