// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the recharge area.
package stubs;

final class RechargeApi {
    static void register() {
    }
}
