package cn.m4399.operate.upgrade;

import android.content.pm.PackageInfo;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.PackageUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.concurrent.CountDownLatch;

/**
 * Asks the server for an upgrade of the game's installed version.
 */
public class UpgradeChecker {
    private static final String UPGRADE_URL = "https://m.sdk-api.example/openapiv2/upgrade.html";

    public void check(ResultCallback<UpgradeRecord> callback) {
        build(null).execute(UpgradeRecord.class, callback);
    }

    /**
     * Asks again with the MD5 of the installed APK, so that the server can offer a patch against it,
     * and readies the record's files. Blocks: call it off the main thread.
     */
    static ApiResult<UpgradeRecord> request(String srcApk, String srcMd5, String targetDir) {
        final CountDownLatch latch = new CountDownLatch(1);
        final Object[] answer = new Object[1];
        build(srcMd5).execute(UpgradeRecord.class, new ResultCallback<UpgradeRecord>() {
            @Override
            public void onResult(ApiResult<UpgradeRecord> result) {
                answer[0] = result;
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            return new ApiResult<>(-1, false, e.toString());
        }
        @SuppressWarnings("unchecked")
        ApiResult<UpgradeRecord> result = (ApiResult<UpgradeRecord>) answer[0];
        if (result.isSuccess()) {
            result.getData().prepare(srcApk, targetDir);
        }
        return result;
    }

    private static HttpRequest build(String srcMd5) {
        String pkg = AppContext.get().getPackageName();
        PackageInfo info = PackageUtil.getPackageInfo(pkg);
        return HttpRequest.get().url(UPGRADE_URL)
                .query("device", DeviceEncoder.getInstance().device())
                .query("package", pkg)
                .query("version_code", String.valueOf(info == null ? 0 : info.versionCode))
                .query("version_name", info == null ? null : info.versionName)
                .query("md5", srcMd5);
    }
}
