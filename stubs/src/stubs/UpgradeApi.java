// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the upgrade area.
package stubs;

final class UpgradeApi {
    static void register() {
    }
}
