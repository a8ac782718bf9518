/*
 * Drives UpgradeFlow against the server through its three paths: a check for an upgrade of the
 * installed version, a dialog that downloads a patch or the whole APK and hands it to the
 * installer, and a compulsory upgrade that ends the game on a second Back. installGame sets the
 * version code and source APK that the package manager reports to the SDK. check, positive and
 * installerIntent each idle the paused main looper until a callback result, a button state or a
 * started activity appears. This way each assertion reads a settled state. The server answers with
 * fixed versions and sizes, so texts such as 3.0 and 1.3M are compared literally.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.UpgradeProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFlowTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = TestKit.startSdk();
    }

    /** The game is installed as `version`; its APK (sourceDir) holds the stand-in's installed APK, or other bytes. */
    private void installGame(int version, boolean publishedApk) throws Exception {
        // Writing the server's installed APK bytes makes the local file's MD5 match the one the
        // server knows, so a patch is offered; any other bytes leave only the full APK.
        File apk = new File(activity.getFilesDir(), "base.apk");
        try (InputStream in = new URL("https://m.sdk-api.example/stub/upgrade/installed.apk").openStream()) {
            Files.write(apk.toPath(), publishedApk ? in.readAllBytes() : "another build".getBytes());
        }
        // This is the mutable PackageInfo the shadow package manager returns, so changing
        // versionCode and sourceDir here changes what the next check sends.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionCode = version;
        info.applicationInfo.sourceDir = apk.getPath();
    }

    /**
     * Idles until checkUpgrade's callback has stored its result. The array lets the lambda write
     * it, and the cast restores the callback's type.
     */
    private static ApiResult<UpgradeRecord> check() {
        final Object[] got = new Object[1];
        UpgradeFlow.checkUpgrade(r -> got[0] = r);
        TestKit.idleUntil(() -> got[0] != null);
        @SuppressWarnings("unchecked") ApiResult<UpgradeRecord> result = (ApiResult<UpgradeRecord>) got[0];
        return result;
    }

    private static TextView view(Dialog d, String id) {
        return d.findViewById(ResUtil.id(id));
    }

    private static String text(Dialog d, String id) {
        return view(d, id).getText().toString();
    }

    /** Waits until the dialog's positive button shows the text and can be clicked. */
    private static TextView positive(Dialog d, String text) {
        TextView button = view(d, "m4399_id_tv_positive");
        // Waits for both the label and visibility, so that a click lands on the step the label
        // names and not on the previous one.
        TestKit.idleUntil(() -> text.contentEquals(button.getText()) && button.getVisibility() == View.VISIBLE);
        return button;
    }

    private static Intent installerIntent() {
        // Advancing the clock by one second lets delayed posts run before the test looks for the
        // started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestKit.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The installer is started with a VIEW intent typed as an APK archive, and its data path
        // is the file being installed.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        return intent;
    }

    @Test
    public void checkAnswersUpgradeOfInstalledVersionOrNone() throws Exception {
        // Installed version 2 gets an optional upgrade to 3.0. With version 3 installed, the check
        // fails with code 10501 and carries no record.
        installGame(2, true);
        ApiResult<UpgradeRecord> result = check();
        assertEquals(200, result.getCode());
        assertEquals("3.0", result.getData().apkVersionName());
        assertFalse(result.getData().isCompel());

        installGame(3, true);
        result = check();
        assertFalse(result.isSuccess());
        assertEquals(10501, result.getCode());
        assertNull(result.getData());
    }

    @Test
    public void dialogDownloadsPatchWithRetryThenMergesAndInstalls() throws Exception {
        installGame(2, true);
        UpgradeRecord record = check().getData();
        UpgradeFlow.showDialog(record, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version 3.0", text(dialog, "m4399_id_tv_title"));
        assertEquals("New levels\nFaster start", text(dialog, "m4399_ope_upd_tv_message"));
        assertTrue(text(dialog, "m4399_ope_upd_tv_time").startsWith("Released on 2023-11-1"));

        // The installed APK matches, so the download is the patch. The size line shows the patch's
        // 0.3M and then the full APK's 1.3M, and only the 1.3M part is struck through.
        positive(dialog, "Upgrade now").performClick();
        TextView download = positive(dialog, "Download");
        CharSequence size = view(dialog, "m4399_ope_upd_tv_state").getText();
        assertEquals("Download size: 0.3M 1.3M", size.toString());
        StrikethroughSpan[] struck = ((Spanned) size).getSpans(0, size.length(), StrikethroughSpan.class);
        assertEquals("1.3M", size.subSequence(((Spanned) size).getSpanStart(struck[0]), ((Spanned) size).getSpanEnd(struck[0])).toString());

        // Asks the server to fail one download. The first attempt then ends at Retry with the
        // damaged-file toast, and the retried download completes.
        TestKit.stub("/stub/upgrade/fail", "count", "1");
        download.performClick();
        positive(dialog, "Retry").performClick();
        assertEquals("The downloaded file is damaged", ShadowToast.getTextOfLatestToast());
        TestKit.idleUntil(() -> text(dialog, "m4399_id_tv_title").equals("Install version 3.0"));

        Intent intent = installerIntent();
        assertEquals("0.3M / 0.3M", text(dialog, "m4399_ope_upd_tv_completed_size"));
        // The installer receives the merged APK, not the .patch file. Its MD5 equals the record's
        // apkMd5, which shows that merging the patch rebuilt the published APK.
        assertFalse(intent.getData().getPath().endsWith(".patch"));
        assertEquals(record.apkMd5(), Md5Util.md5(new File(intent.getData().getPath())));
        positive(dialog, "Install now");
    }

    @Test
    public void fullApkIsInstalledAfterCheckRetryAndMissingFileAnswersError() throws Exception {
        // Other bytes in the installed APK mean no patch applies, so this test works with the full
        // APK.
        installGame(2, false);
        UpgradeRecord record = check().getData();
        final String[] error = new String[1];
        // Installing before any download reports code 3 with the missing-file message. The
        // assertion right after the call shows that the listener ran synchronously.
        UpgradeFlow.installUpdate(record, new UpgradeProgress<Void>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(int code, String message, Void unused) {
                error[0] = code + " " + message;
            }
        });
        assertEquals("3 The upgrade file is missing", error[0]);

        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        String sourceDir = info.applicationInfo.sourceDir;
        // A null sourceDir leaves the game's package unreadable, so Upgrade now stops at Retry
        // with that toast. Restoring sourceDir lets the retry go on to Download.
        info.applicationInfo.sourceDir = null;
        UpgradeFlow.showDialog(record, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        positive(dialog, "Upgrade now").performClick();
        positive(dialog, "Retry");
        assertEquals("Cannot read the game's package", ShadowToast.getTextOfLatestToast());
        info.applicationInfo.sourceDir = sourceDir;
        positive(dialog, "Retry").performClick();
        positive(dialog, "Download").performClick();
        // Without a patch, the size line shows only the APK size and has no struck-through part.
        assertEquals("Download size: 1.3M", text(dialog, "m4399_ope_upd_tv_state"));
        TestKit.idleUntil(() -> text(dialog, "m4399_id_tv_title").equals("Install version 3.0"));
        assertEquals(record.apkMd5(), Md5Util.md5(new File(installerIntent().getData().getPath())));
    }

    @Test
    public void compulsoryUpgradeHasOneButtonAndBackTwiceEndsGame() throws Exception {
        installGame(2, true);
        final boolean[] dismissed = new boolean[1];
        UpgradeFlow.showDialog(check().getData(), d -> dismissed[0] = true);
        Dialog optional = ShadowDialog.getLatestDialog();
        // On the optional dialog, the negative button dismisses it and calls the dismiss listener
        // passed to showDialog.
        view(optional, "m4399_id_tv_negative").performClick();
        TestKit.idleUntil(() -> dismissed[0]);

        // Installed version 1 gets a compulsory record. Its dialog has no negative button, and the
        // positive button uses the single-button background.
        installGame(1, true);
        UpgradeRecord record = check().getData();
        assertTrue(record.isCompel());
        UpgradeFlow.showDialog(record, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(view(dialog, "m4399_id_tv_negative"));
        assertEquals(ResUtil.drawable("m4399_ope_support_dialog_btn_single_bg"),
                shadowOf(view(dialog, "m4399_id_tv_positive").getBackground()).getCreatedFromResId());
        // The first Back only shows the exit toast and keeps the dialog open. The second dismisses
        // it, finishes the activity and kills the process.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals("Press Back again to exit the game", ShadowToast.getTextOfLatestToast());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
